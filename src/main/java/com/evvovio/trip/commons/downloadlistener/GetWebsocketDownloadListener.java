/*
 * Handles the first step of a websocket lookup for a user or a trip. onDownload parses the
 * response and requires a success status, a package type of user.get.websocket or
 * trip.get.websocket, and a non-empty token and channel_url. On success it requests channel_url +
 * "/info" and hands that reply to a GetWebsocketInfoDownloadListener, which carries the ws form of
 * the channel URL, the packet type, the token and the same UserWebsocketListener. Each validation
 * failure stores one message in a single error string, which is reported once through onError at
 * the end. Cancels are ignored.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.changedlistener.UserWebsocketListener;
import com.evvovio.trip.commons.model.Response_Status;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.JSONString;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class GetWebsocketDownloadListener extends IBufferDownloadListener {
	
	
	private final G3MContext _context;
	/**
	 * May be null; the null checks happen before each onError call, and the listener is passed as
	 * is to the second-stage listener.
	 */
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
		// The request URL is logged before any check, so failed responses can still be traced.
		ILogger.instance().logInfo(url.description());
		if (jsonObj != null){
			log.logInfo(jsonObj.description());
			
			JSONNumber jsStatus = jsonObj.getAsNumber("status");
			if (jsStatus != null){
				// The raw status is shifted up by one before the lookup, so a raw 0 is looked up
				// as forValue(1); only the value equal to SUCCESS continues.
				int status = (int)jsStatus.value() + 1;
				Response_Status success = Response_Status.SUCCESS;
				Response_Status response_status = Response_Status.forValue(status);
				if (response_status == success){
					JSONObject jsResult = jsonObj.getAsObject("result");
					if (jsResult != null) {
						String packetType = jsResult.getAsString("package_type", "");
						if ((packetType.equals("user.get.websocket")) || (packetType.equals("trip.get.websocket"))) {
							String token = jsResult.getAsString("token", "");
							String channelUrl = jsResult.getAsString("channel_url", "");
							if ((!token.equals("")) && (!channelUrl.equals(""))){
								String wsBasicPath = IStringUtils.instance().replaceSubstring(channelUrl, "http", "ws");
								
								
								// The info request goes to the original http channel URL, while
								// the ws form is kept for building the final endpoint.
								URL wsInfoUrl = new URL(channelUrl + "/info");
								
								// The reply arrives asynchronously in the second-stage listener,
								// which reports success to _changedListener; this method reports
								// nothing on success.
								_context.getDownloader()
								.requestBuffer(wsInfoUrl,
									 	 	   10000,
									 	 	   TimeInterval.zero(),
									 	 	   false,
									 	 	   new GetWebsocketInfoDownloadListener(new URL(wsBasicPath), packetType, token, _changedListener),
									 	 	   false);
							}else{
								error = "Incorrect Response: 'token' and/or channel_url is null";
							}
						}else{
							error = "Incorrect Packet Type for 'user.get.websocket' or 'trip.get.websocket' request: " + packetType;
						}
					}else{
						error = "Incorrect Response: 'result' is null";
					}
				}else{
					// On a non-success status the server's own 'message' becomes the error text,
					// with a fixed text when that field is absent.
					JSONString jsMessage = jsonObj.getAsString("message");
					error = (jsMessage != null) ? jsMessage.value() : "Incorrect Response: 'message' is null";
				}
			}else{
				error = "Incorrect Response: 'status' is null";
			}
		}else{
			error = "Incorrect Response: 'json' is null";
		}
		
		// An empty error string means the info request was issued, so the listener is told only of
		// failures here.
		if ((_changedListener!=null) && (!error.equals("")) ){
			_changedListener.onError(url, error);
		}
		
		// The JSON tree is released on every path, after any error callback.
		if (jsonObj != null) {
			jsonObj.dispose();
		}
	}

	/**
	 * Download failures are passed to the changed listener; cancels are not.
	 */
	public final void onError(final URL url) {
		if (_changedListener!=null){
			_changedListener.onError(url, "Error downloading the websocket URL");
		}

	}

	public final void onCancel(final URL url) {


	}

	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {

	}
	
	public GetWebsocketDownloadListener(final G3MContext context, UserWebsocketListener changedListener){
		_context = context;
		_changedListener = changedListener;
	};
	
	public void dispose(){
		super.dispose();
	}

}
