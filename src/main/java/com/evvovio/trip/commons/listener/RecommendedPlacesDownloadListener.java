/*
 * Turns a recommendation download into a list of PlaceRecommendation objects with their places
 * attached. After the status and packet-type checks, the recommendations come from the result.
 * Users, comments grouped by place, and destinations come from the header. Each parsed destination
 * gets its comments and sample publication, then is set on the recommendation with the same id.
 * The listener is called only when the status, packet type and header all check out. Download
 * errors are only logged.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.PlaceRecommendation;
import com.evvovio.trip.commons.model.Publication;
import com.evvovio.trip.commons.model.Response_Status;
import com.evvovio.trip.commons.model.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class RecommendedPlacesDownloadListener extends IBufferDownloadListener {

	private RecommendedPlacesChangeListener _listener;
	/**
	 * Handed to the parser for users and comments.
	 */
	private final G3MContext _context;
	
	@Override
	public final void onDownload(URL url, IByteBuffer buffer, boolean expired) 
	{
		// Without a listener the download is ignored entirely: nothing is parsed, logged or
		// disposed.
		if (_listener != null){
			ILogger.instance().logInfo("Downloaded RecommendedPlacesDownloadListener buffer from \"%s\" (%db)",
					 url.getPath(), buffer.size());
			
	 		 ILogger log = ILogger.instance();
	 		 
			 IJSONParser iJsonP = IJSONParser.instance();
			 
			 boolean nullAsObject= false;
			 
			 JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
			 JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
			 
			 if (jsonObj != null){
				 JSONNumber jsStatus = jsonObj.getAsNumber("status");
				 if (jsStatus != null) {
					 int status = (int) jsStatus.value();
					 // The status is raised by one before the Response_Status lookup, as in the
					 // other download listeners.
					 status++;
					 
					 Response_Status success = Response_Status.SUCCESS;
					 Response_Status response_status = Response_Status.forValue(status);
					 
					 if (response_status == success){
						 JSONObject jsResult = jsonObj.getAsObject("result");
						 if (jsResult != null) {
							 
							 String packetType = jsResult.getAsString("package_type", "");
							 if (packetType.equals("place.get.recommendation")){
								 
								 ArrayList<PlaceRecommendation> recommendations = EvvovioParser.parseRecommendations( jsResult.getAsObject("recommendation"));
								 
								 JSONObject jsheader = jsResult.getAsObject("header");
								 if (jsheader != null){
									 
									 ArrayList<User> users = EvvovioParser.parseUsers(_context, jsheader.getAsObject("users"));
									 // Comments are keyed by the place's string id and are built
									 // from the users parsed just before, so the users must be
									 // parsed first.
									 HashMap<String, ArrayList<Publication>> mapComments = EvvovioParser.parsePublicationsWithUsers(_context, jsheader.getAsObject("comments"), users );
									 
									 JSONObject jsdestinations = jsheader.getAsObject("destinations");
									 if (jsdestinations != null){
										 ArrayList<String> keys = jsdestinations.keys();
										 int sizeKeys = keys.size();
										 int sizeRecommendation   = recommendations.size();
										 
										 
										 for (int i=0; i<sizeKeys; i++){
											 Place place = Place.parse(jsdestinations.getAsObject(keys.get(i)));
											 
											 if (place != null){
												 ArrayList<Publication> comments;
												 Publication publi;
												 // A place with no entry in the comment map keeps
												 // whatever publications Place.parse gave it. With an
												 // entry, its publications are replaced by that list,
												 // and the first comment whose id equals the place's
												 // sample publication id becomes its sample.
												 boolean contain = mapComments.containsKey(place.getStrId());
												 
												 comments = new ArrayList<Publication>();
												 
												 if (contain){
													 comments = mapComments.get(place.getStrId());
													 
													 int sizeComments = comments.size();
													 for (int j=0; j<sizeComments; j++){
														 publi = comments.get(j);
														 if (publi.getId() == place.getSamplePublicationId()){
															 place.setSamplePublication(publi);
															 break;
														 }
													 }
													 
													 place.setPublications(comments);
												 }
												 
												 // Traverse recommendations
												 PlaceRecommendation aux;
												 // Links the place to the first recommendation with
												 // the same numeric id. Recommendations with no
												 // matching destination get no place set here.
												 for(int j=0; j<sizeRecommendation; j++){
													 aux = recommendations.get(j);
													 if (aux.getId() == place.getId()){
														 aux.setPlace(place);
														 break;
													 }
												 }
												 
											 }else {
												 log.logError( "This place is NULL: " + keys.get(i));
											 }
										 }
									 } else {log.logError("Incorrect Response: 'header' is null");}
									 // Runs whenever the header exists, so the listener also
									 // receives the list when destinations are missing, with no
									 // places attached by this step.
									 _listener.onRecommendedPlacesChanged(recommendations);
								 }else {
									 log.logError("Incorrect Packet Type for 'place.get.recommendation' request: " + packetType);
								 }
							 }
						 } else {
							 jsonObj.getAsString("message");
						 }
					 }
				 }
				 
				 if (jsonObj != null){
					 jsonObj.dispose();
				 }
		 } else {
			 // When the buffer yields no JSON object, the buffer itself is disposed. On every
			 // other path only the parsed object is disposed.
			 if (buffer!= null){
				 buffer.dispose();
			 }
		 }
		}
			 
	}
	
	public final void onError(URL url)
	{
		ILogger.instance().logError("Error downloading RecommendedPlacesDownloadListener \"%s\"", url.getPath());
	}
	
	public final void onCancel(URL url)
	{
		ILogger.instance().logInfo("Canceled download of RecommendedPlacesDownloadListener \"%s\"", url.getPath());
	}
	
	public final void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired)
	{
	}
	
	public RecommendedPlacesDownloadListener(G3MContext context, RecommendedPlacesChangeListener listener)
	{
		_context  = context;
		_listener = listener;
	}
	@Override
	public void dispose() {
		super.dispose();
	}

}
