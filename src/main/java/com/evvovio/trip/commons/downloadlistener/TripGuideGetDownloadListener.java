/*
 * Turns a trip-guide search response into a RecommendedRelatedTrips built from the header's users
 * as authors and the result's trip_list as related trips. Each callback to the
 * TripGuidesDownloadedListener carries the search pattern, so the caller can match a response to
 * its search. In onDownload, parse and structure failures are gathered into one message and
 * reported after the JSON tree is released. The failure callbacks report fixed reason strings.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.listener.TripGuidesDownloadedListener;
import com.evvovio.trip.commons.model.AuthorComment;
import com.evvovio.trip.commons.model.RecommendedRelatedTrips;
import com.evvovio.trip.commons.model.RelatedTrip;

import java.util.ArrayList;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class TripGuideGetDownloadListener extends IBufferDownloadListener {
	private final String _searchPattern;
	private final G3MContext _context;
	private TripGuidesDownloadedListener _tripGuidesDownloadedListener;
	
	public void dispose(){
		super.dispose();
	}
	
	public TripGuideGetDownloadListener(final G3MContext context, TripGuidesDownloadedListener tripGuidesDownloadedListener, final String searchPattern){
		_context = context;
		_tripGuidesDownloadedListener = tripGuidesDownloadedListener;
		// A private copy of the pattern is kept; a null pattern throws NullPointerException here.
		_searchPattern = new String(searchPattern);
	}
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		final ILogger log = ILogger.instance();
		
			
		// Without a listener the buffer is not parsed and only an error is logged.
		if (_tripGuidesDownloadedListener!=null){
			log.logInfo("Downloaded TripGuideGetDownloadListener buffer from \"%s\" (%db)", url.getPath(), buffer.size());
			
			
			final IJSONParser iJsonP = IJSONParser.instance();
			final boolean nullAsObject = true;
			JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
			JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
			
			String errorMessage = "";
			JSONObject jsResult = EvvovioParser.getResult(jsonObj);
			if (jsResult != null) {
				jsResult.getAsString("package_type", "");
				jsResult.getAsString("next_query", "");
				
				JSONObject jsheader = jsResult.getAsObject("header");
				// trip_list is read before the header check and may be null when absent; it is
				// passed to parseRelatedTrips as is.
				JSONArray jsRelatedTrips = jsResult.getAsArray("trip_list");
				
				if (jsheader != null) {
					JSONObject jsUsers = jsheader.getAsObject("users");
					ArrayList<AuthorComment> _owners = EvvovioParser.parseAuthors(_context, jsUsers);
					
					ArrayList<RelatedTrip> _relatedTrips = EvvovioParser.parseRelatedTrips(_context, jsRelatedTrips);
	
					// On success the listener is called before the JSON tree is released below.
					RecommendedRelatedTrips rrt = new RecommendedRelatedTrips(_owners, _relatedTrips);
					_tripGuidesDownloadedListener.onTripGuidesDownloaded(rrt, _searchPattern);
				}else{
					errorMessage = "API ERROR: HEADER RESPONSE is NULL";
				}
		    }else{
		    	errorMessage = "API ERROR: RESULT RESPONSE is NULL";
		    }
		
			if (jsonObj != null) {
				jsonObj.dispose();
			}
		
			
			// An error is both sent to the listener with the search pattern and written to the
			// log.
			if (!errorMessage.equals("")){
				_tripGuidesDownloadedListener.onTripGuidesDownloadError(url, errorMessage, _searchPattern);
				log.logError(errorMessage);
			}
		}else{
			log.logError("Developer ERROR: TripGuideGetDownloadListener IS NULL");
		}
		
	}

	public final void onError(final URL url) {
		if (_tripGuidesDownloadedListener!=null){
			_tripGuidesDownloadedListener.onTripGuidesDownloadError(url, "onError", _searchPattern);
		}
	}

	public final void onCancel(final URL url) {
		if (_tripGuidesDownloadedListener!=null){
			_tripGuidesDownloadedListener.onTripGuidesDownloadError(url, "onCancel", _searchPattern);
		}
	}


	/**
	 * Only this failure path receives the buffer, and it releases the buffer after notifying the
	 * listener.
	 */
	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		if (_tripGuidesDownloadedListener!=null){
			_tripGuidesDownloadedListener.onTripGuidesDownloadError(url, "onCanceledDownload", _searchPattern);
		}
		if (buffer != null){
			buffer.dispose();
		}
	}
}
