/*
 * Receives a resolved websocket URL together with its packet type and token, or an error naming
 * the URL that failed.
 */
package com.evvovio.trip.commons.changedlistener;

import org.alnezo.mobile.generated.URL;

public interface UserWebsocketListener {
	public void onGetWebsocketURL(String packetType, String token, URL url);
	
	public void onError(URL url, String message);
	
	public void dispose();
}
