package org.alnezo.mobile.generated;

// Stand-in for the globe library's websocket (see specific.WebSocket_Android).
public interface IWebSocket
{
	void send(String message);

	void close();

	URL getURL();
}
