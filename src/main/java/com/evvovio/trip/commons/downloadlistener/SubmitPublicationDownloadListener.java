/*
 * Reads the server's reply to a submitted publication and leaves its interpretation to
 * EvvovioParser.parsePostResponse, which receives the GenericListener. Download errors, cancels
 * and canceled downloads each call onError with a different fixed string, so a caller can tell
 * them apart.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.listener.GenericListener;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

/*
 * Listener for the response to a submitted publication
 */
public class SubmitPublicationDownloadListener extends IBufferDownloadListener {
	private GenericListener _listener;
	
	public void dispose(){
		super.dispose();
	}
	
	public SubmitPublicationDownloadListener(GenericListener listener){
		_listener = listener;
	}
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		
		final IJSONParser iJsonP = IJSONParser.instance();
		final boolean nullAsObject = false;
		JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		
		// Even a failed parse reaches parsePostResponse as a null object, and the listener is
		// passed without a null check.
		EvvovioParser.parsePostResponse(jsonObj, _listener);
		
		// The JSON tree is released after parsePostResponse returns, so any callbacks it makes run
		// while the tree is still live.
		if (jsonObj != null) {
			jsonObj.dispose();
		}
	}

	public final void onError(final URL url) {
		if (_listener!=null){
			_listener.onError("Error Operation");
		}
	}

	public final void onCancel(final URL url) {
		if (_listener!=null){
			_listener.onError("Cancel Operation");
		}
	}


	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		if (_listener!=null){
			_listener.onError("Canceled Operation");
		}
	}
}
