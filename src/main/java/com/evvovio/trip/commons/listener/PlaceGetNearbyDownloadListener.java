/*
 * Handles a nearby-places download. The buffer is parsed as JSON, and the status and packet type
 * are checked. The result's list of ids is then matched against the destinations described in its
 * header. Matched places reach a NearbyPlacesChangeListener in a single call. Malformed or failing
 * responses, download errors and cancellations are only logged, and the listener never hears of
 * them.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.Response_Status;

import java.util.ArrayList;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.JSONString;
import org.alnezo.mobile.generated.URL;

public class PlaceGetNearbyDownloadListener  extends IBufferDownloadListener {

	/**
	 * Receives the filtered place list. It may be null; the response is then still parsed and
	 * logged, but nothing is delivered.
	 */
	private NearbyPlacesChangeListener _listener;
	@Override
	public final void onDownload(URL url, IByteBuffer buffer, boolean expired) 
	{
		ILogger log = ILogger.instance();
		log.logInfo("Downloaded PlaceGetNearbyDownloadListener buffer from \"%s\" (%db)",
				 url.getPath(), buffer.size());
		 
		 IJSONParser iJsonP = IJSONParser.instance();
		 
		 boolean nullAsObject= true;
		 
		 JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		 JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		 
		 if (jsonObj != null){
			 JSONNumber jsStatus = jsonObj.getAsNumber("status");
			 if (jsStatus != null) {
				 int status = (int) jsStatus.value();
				 // The raw status is raised by one before the lookup, so Response_Status values
				 // are matched one above the server's numbers: a raw 0 is looked up as 1.
				 status++;
				 
				 Response_Status success = Response_Status.SUCCESS;
				 Response_Status response_status = Response_Status.forValue(status);
				 
				 if (response_status == success){
					 JSONObject jsResult = jsonObj.getAsObject("result");
					 if (jsResult != null) {
						 String packetType = jsResult.getAsString("package_type", "");
						 // Only a result tagged as a nearby-places packet is processed. Any other
						 // type is logged and dropped.
						 if (packetType.equals("place.get.nearby")){
							 JSONArray jsnearby = jsResult.getAsArray("nearby");
							 int id;
							 ArrayList<Integer> nearbyDestinationIds = new ArrayList<Integer>();
							 if (jsnearby != null){
								 int sizeNearbies   = jsnearby.size();
								 for (int i=0; i<sizeNearbies; i++){
									 // An id may arrive as a string or a number. A non-empty
									 // string such as "42" is parsed as a double and truncated to
									 // 42. An empty string, which is also the fallback when no
									 // string is read, switches to the numeric value. There -1 is
									 // the fallback, which is logged as a missing id but still
									 // added, so the list keeps one entry per array element.
									 String strId = jsnearby.getAsString(i, "");
									 if (strId.equals("")){
										 id = (int) jsnearby.getAsNumber(i, -1);
										 if (id == -1){log.logError("Place::id is missing");}
									 }else {id = (int) IStringUtils.instance().parseDouble(strId);} 
									 
									 nearbyDestinationIds.add(id);
								 }
							 }else {log.logInfo("Incorrect Response: 'nearby' is null");}
							 
							 JSONObject jsheader = jsResult.getAsObject("header");
							 if (jsheader != null){
								 JSONObject jsdestinations = jsheader.getAsObject("destinations");
								 if (jsdestinations != null){
									 ArrayList<String> keys = jsdestinations.keys();
									 int sizeKeys = keys.size();
									 int sizeNearbies   = nearbyDestinationIds.size();
									 
									 ArrayList<Place> nearbyPlaces = new ArrayList<Place>(); 
									 
									 // Each header destination is parsed and kept only if its id
									 // appears in the nearby list. The output follows the header's
									 // key order, and the break adds each place at most once, even
									 // when its id repeats.
									 for (int i=0; i<sizeKeys; i++){
										 Place place = Place.parse(jsdestinations.getAsObject(keys.get(i)));
										 if (place != null){
											 for(int j=0; j<sizeNearbies; j++){
												 if (nearbyDestinationIds.get(j).intValue() == place.getId()){
													 nearbyPlaces.add(place);
													 break;
												 }
											 }
										 } else {
											 log.logInfo("This place is NULL: " + keys.get(i));
										 }
										 
									 }
									 
									 // The listener is called only when both the header and its
									 // destinations exist. With a missing or empty id list it
									 // receives an empty list.
									 if (_listener != null) {
										 _listener.onNearbyPlacesChanged(nearbyPlaces);
									 }
								 }
							 }else {log.logInfo("Incorrect Response: 'header' is null");}
						 }else{
							 log.logInfo("Incorrect Packet Type for 'place.get.nearby' request: " + packetType);
						 }
					 } else {log.logInfo("Incorrect Response: 'result' is null");}
				 } else {
					 JSONString jsMessage = jsonObj.getAsString("message");
					 log.logInfo((jsMessage != null) ? jsMessage.value() : "Incorrect Response: 'message' is null");
				 }
			 } else {
				 log.logInfo("Incorrect Response: 'status' is null");
			 }
		 } else {
			 log.logInfo("Incorrect Response: 'json' is null");
		 }
			 
		 if(jsonObj != null){ jsonObj.dispose(); }
	}
	
  public final void onError(URL url)
  {
	  ILogger.instance().logError("Error downloading PlaceGetNearbyDownloadListener \"%s\"", url.getPath());
  }

  public final void onCancel(URL url)
  {
	  ILogger.instance().logInfo("Canceled download of PlaceGetNearbyDownloadListener \"%s\"", url.getPath());
  }

  public final void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired)
  {
  }

  public PlaceGetNearbyDownloadListener(NearbyPlacesChangeListener listener)
  {
	  _listener = listener;
  }
	@Override
	public void dispose() {
		super.dispose();
	}

}
