package org.alnezo.mobile.generated;

// Stand-in for the globe library's websocket listener; called on the main looper.
public interface IWebSocketListener
{
	void onOpen(IWebSocket ws);

	void onMesssage(IWebSocket ws, String message);

	void onError(IWebSocket ws, String error);

	void onClose(IWebSocket ws);
}
