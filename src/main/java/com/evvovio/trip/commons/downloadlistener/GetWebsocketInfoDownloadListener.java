/*
 * Handles the second step of the websocket lookup, which the first-step listener starts.
 * onDownload parses the info reply, and when its 'websocket' flag is true it appends an endpoint
 * path chosen by packet type to the ws base URL. It then passes that URL and the stored token to
 * the UserWebsocketListener. A false or missing flag, or a reply that is not parsed into an
 * object, is reported through onError. Cancels are ignored.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.changedlistener.UserWebsocketListener;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class GetWebsocketInfoDownloadListener extends IBufferDownloadListener {
	/**
	 * Holds the ws base derived from channel_url; the path suffix for the endpoint is appended to
	 * it.
	 */
	private final URL _url;
	private final String _packetType;
	/**
	 * Passed through unchanged to onGetWebsocketURL.
	 */
	private final String _token;
	private UserWebsocketListener _changedListener;
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		final ILogger log = ILogger.instance();
		
		final IJSONParser iJsonP = IJSONParser.instance();
		final boolean nullAsObject = false;
		JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		
		String error = "";
		ILogger.instance().logInfo(url.description());
		if (jsonObj != null){
			log.logInfo(jsonObj.description());
			
			// A missing 'websocket' field defaults to false and is therefore treated as an info
			// error.
			boolean websocket = jsonObj.getAsBoolean("websocket", false);
			// A null listener also takes the else branch, but the check below then drops the
			// error.
			if ((websocket==true) && (_changedListener!=null)){
				if (_packetType.equals("user.get.websocket")) {
	        			_changedListener.onGetWebsocketURL(_packetType, _token, new URL(_url._path + "/722/userws/websocket"));
				}else if (_packetType.equals("trip.get.websocket")) {
			        	
				        _changedListener.onGetWebsocketURL(_packetType, _token, new URL(_url._path + "/722/trip/websocket"));
				}
			}else{
				error = "Websocket Info Error";
			}
		}else{
			error = "Incorrect Response: 'json' is null";
		}
		
		// Success leaves error empty, so only failures reach onError.
		if ((_changedListener!=null) && (!error.equals("")) ){
			_changedListener.onError(url, error);
		}
		
		if (jsonObj != null) {
			jsonObj.dispose();
		}
	}

	public final void onError(final URL url) {
		if (_changedListener!=null){
			_changedListener.onError(url, "Error downloading the websocket info");
		}

	}

	public final void onCancel(final URL url) {


	}

	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {

	}
	
	public GetWebsocketInfoDownloadListener(URL url, final String packetType, final String token, UserWebsocketListener changedListener){
		_url = url;
		_packetType = packetType;
		_token = token;
		_changedListener = changedListener;
	};
	
	public void dispose(){
		super.dispose();
	}

}
