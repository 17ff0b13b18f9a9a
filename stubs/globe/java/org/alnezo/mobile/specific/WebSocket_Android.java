/*
 * A malformed URI or a failing start is posted as onError with _client left null; send then logs a
 * warning and drops the message, and close does nothing.
 */
package org.alnezo.mobile.specific;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IWebSocket;
import org.alnezo.mobile.generated.IWebSocketListener;
import org.alnezo.mobile.generated.URL;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

// Stand-in for the globe library's Android websocket over org.java-websocket: connects at once;
// open, text messages, errors and close reach the listener on the main looper.
public class WebSocket_Android implements IWebSocket
{
	private final URL _url;
	private final IWebSocketListener _listener;
	private WebSocketClient _client;

	WebSocket_Android(URL url, IWebSocketListener listener)
	{
		_url = url;
		_listener = listener;
		try
		{
			_client = new WebSocketClient(new URI(url._path))
			{
				@Override
				public void onOpen(ServerHandshake handshake)
				{
					post(() -> _listener.onOpen(WebSocket_Android.this));
				}

				@Override
				public void onMessage(String message)
				{
					post(() -> _listener.onMesssage(WebSocket_Android.this, message));
				}

				@Override
				public void onClose(int code, String reason, boolean remote)
				{
					post(() -> _listener.onClose(WebSocket_Android.this));
				}

				@Override
				public void onError(Exception e)
				{
					post(() -> _listener.onError(WebSocket_Android.this, String.valueOf(e)));
				}
			};
			_client.setDaemon(true);
			_client.connect();
		}
		catch (Exception e)
		{
			_client = null;
			post(() -> _listener.onError(this, String.valueOf(e)));
		}
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public final void send(String message)
	{
		if (_client != null && _client.isOpen())
			_client.send(message);
		else
			ILogger.instance().logWarning("Websocket %s is not open; message dropped", _url._path);
	}

	@Override
	public final void close()
	{
		if (_client != null)
			_client.close();
	}

	@Override
	public final URL getURL()
	{
		return _url;
	}
}
