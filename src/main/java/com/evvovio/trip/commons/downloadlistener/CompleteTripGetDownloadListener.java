/*
 * Turns a downloaded JSON response into a CompleteTrip and hands it to a
 * CompleteTripDownloadedListener. onDownload parses the buffer and takes the result object through
 * EvvovioParser.getResult. It reads the trip id, then builds the users, trips and destinations
 * lists from the result's header and delivers them together. Download errors, cancels and canceled
 * downloads all go to onCompleteTripDownloadError, each with its own short reason string. With a
 * null listener, no callback does anything.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.listener.CompleteTripDownloadedListener;
import com.evvovio.trip.commons.model.CompleteTrip;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.Trip;
import com.evvovio.trip.commons.model.User;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class CompleteTripGetDownloadListener extends IBufferDownloadListener {
	private final G3MContext _context;
	private CompleteTripDownloadedListener _listener;
	
	public void dispose(){
		super.dispose();
	}
	
	public CompleteTripGetDownloadListener(final G3MContext context, CompleteTripDownloadedListener listener){
		_context = context;
		_listener = listener;
	}
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		// Without a listener the buffer is neither logged nor parsed, so there is no work and no
		// callback.
		if (_listener!=null){
			final ILogger log = ILogger.instance();
		
			log.logInfo("CompleteTripGetDownloadListener::onDownload(...) buffer from \"%s\" (%db)", url.getPath(), buffer.size());

			final IJSONParser iJsonP = IJSONParser.instance();
			final boolean nullAsObject = true;
			// A failed parse leaves jsonObj null; that null still goes to EvvovioParser.getResult,
			// and a null result is reported below as an API error.
			JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
			JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
			
		    JSONObject jsResult = EvvovioParser.getResult(jsonObj);
		    if (jsResult != null){
		    	// The numeric 'trip' field is truncated to int by the cast, so 42.0 becomes 42.
		    	int id = (int)jsResult.getAsNumber("trip").value();
		   
				JSONObject jsheader = jsResult.getAsObject("header");
				if ((jsheader != null) ){
					JSONObject jsUsers = jsheader.getAsObject("users");
					java.util.ArrayList<User> users = EvvovioParser.parseUsers(_context, jsUsers);
					
					JSONObject jsTrips = jsheader.getAsObject("trips");
					java.util.ArrayList<Trip> trips = EvvovioParser.parseTrips(_context, jsTrips);
					
					JSONObject jsPlaces = jsheader.getAsObject("destinations");
					java.util.ArrayList<Place> places = EvvovioParser.parseDestinations(_context, jsPlaces);
					
					// The id and the three parsed lists are bundled so the listener receives the
					// whole trip in one callback.
					CompleteTrip ct = new CompleteTrip(id, places, users, trips);
					_listener.onCompleteTripDownloaded(ct);
				}
		    }else{
		    	_listener.onCompleteTripDownloadError(url, "API ERROR: RESULT RESPONSE is NULL");
		    }
			
			
			// The JSON tree is released only after the listener callbacks have returned.
			if (jsonObj != null) {
				jsonObj.dispose();
			}
		}
	}

	public final void onError(final URL url) {
		if (_listener!=null){
			_listener.onCompleteTripDownloadError(url, "onError");
		}
	}

	public final void onCancel(final URL url) {
		if (_listener!=null){
			_listener.onCompleteTripDownloadError(url, "onCancel");
		}
	}

	/**
	 * Only this failure path receives the buffer, and it releases the buffer after notifying the
	 * listener.
	 */
	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		if (_listener!=null){
			_listener.onCompleteTripDownloadError(url, "onCanceledDownload");
		}
		if (buffer != null){
			buffer.dispose();
		}
	}
}
