/*
 * createWebSocket ignores both autodelete flags; each call returns a new location manager or
 * socket.
 */
package org.alnezo.mobile.specific;

import android.content.Context;

import org.alnezo.mobile.generated.IFactory;
import org.alnezo.mobile.generated.ILocationManager;
import org.alnezo.mobile.generated.IWebSocket;
import org.alnezo.mobile.generated.IWebSocketListener;
import org.alnezo.mobile.generated.URL;

// Stand-in for the globe library's Android factory: location managers and websockets.
public class Factory_Android extends IFactory
{
	private final Context _context;

	public Factory_Android(Context context)
	{
		_context = context;
	}

	@Override
	public final ILocationManager createLocationManager()
	{
		return new LocationManager_Android(_context);
	}

	@Override
	public final IWebSocket createWebSocket(URL url, IWebSocketListener listener, boolean autodeleteListener,
			boolean autodeleteWebSocket)
	{
		return new WebSocket_Android(url, listener);
	}
}
