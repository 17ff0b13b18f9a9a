/*
 * Turns JSON responses from the trip service into model objects. getResult unwraps the 'result'
 * object of a response envelope whose status maps to Response_Status.SUCCESS, and parseUserCurrent
 * builds the signed-in user from that result, delegating trips to parseTrips. The other parse
 * methods walk the keys of a JSON object, or the indices of an array for related trips. They parse
 * each entry with the model class's own parse method, log and skip entries that fail, and return
 * an empty collection rather than null when input is missing. parsePublicationsWithUsers groups
 * publications by place id so that parsePlace can attach them to places.
 */
package com.evvovio.trip.commons.basic;

import com.evvovio.trip.commons.listener.GenericListener;
import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.model.AuthorComment;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.PlaceRecommendation;
import com.evvovio.trip.commons.model.Publication;
import com.evvovio.trip.commons.model.RelatedTrip;
import com.evvovio.trip.commons.model.Response_Status;
import com.evvovio.trip.commons.model.Trip;
import com.evvovio.trip.commons.model.User;
import com.evvovio.trip.commons.model.UserCurrent;

import java.util.ArrayList;
import java.util.HashMap;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;

public class EvvovioParser {

	/**
	 * Returns the 'result' object only when the envelope has a numeric status that maps to SUCCESS
	 * and a 'result' object is present. Every other case logs a reason and returns null, so
	 * callers must null-check.
	 */
	public static JSONObject getResult(JSONObject jsResponse) {
		
		ILogger log = ILogger.instance();
		
		if (jsResponse != null)
		{
		
			JSONNumber jsStatus = jsResponse.getAsNumber("status");
			if (jsStatus != null)
			{
				int status = (int) jsStatus.value();
				// The server status is shifted up by one before lookup: a status of 0 is looked up
				// as Response_Status value 1, and a status of 2 as 3. parsePostResponse applies
				// the same shift.
				status += 1;
				Response_Status success = Response_Status.SUCCESS;
				if (success == Response_Status.forValue(status)) {
					JSONObject asObject = jsResponse.getAsObject("result");
					if (asObject != null)
					{
						return asObject;
					}
					else
					{
						log.logInfo("Incorrect Response: 'result' is null");
					}
				}
				else
				{
					// On a non-success status the server's 'message' is logged, or the fallback
					// text when the field is absent.
					String message = jsResponse.getAsString("message", "Messages is Empty");
					log.logInfo(message);
				}
			}
			else
			{
				log.logInfo("EvvovioParser: Incorrect Response: 'status' is null");
			}
		}
		else
		{
			log.logInfo("Incorrect Response: 'json' is null");
		}
		return null;
		
	}
	
	/**
	 * Returns null when the result is null, when package_type is not 'user.get.current', when
	 * user_id is missing, when the header is missing, or when no entry in header.users matches
	 * user_id. The token is copied onto the matched User, and the destination and comment lists
	 * passed to UserCurrent stay empty here.
	 */
	public static UserCurrent parseUserCurrent(G3MContext context,
			final JSONObject jsResult, final String token) {
		
		ILogger log = ILogger.instance();
		final UserCurrent current;
		
		
		if (jsResult == null)
		{
			log.logError("Incorrect Response: 'result' is incorrect");
			current = null;
		} else {

			String responsePacketType = jsResult.getAsString("package_type", "");
			if (!responsePacketType.equals("user.get.current")) {
				log.logError("Incorrect Response: the  request packet type is different to response packet type");
				current = null;
			} else {

				// user_id may arrive as a string or a number. A non-empty string is parsed as a
				// double and truncated, so "42" becomes 42. An empty string form falls back to the
				// numeric field, where -1 marks it missing.
				String strId = jsResult.getAsString("user_id", "");
				int id;
				if (strId.equals(""))
				{
				    id = (int) (jsResult.getAsNumber("user_id", -1));
				    if(id == -1)
				    {
				        log.logError("User::user_id is missing");
						return null;
				    }
				}
				else
				{
					id = (int) IStringUtils.instance().parseDouble(strId);
				}
				
				JSONObject jsheader = jsResult.getAsObject("header");
				if (jsheader != null) {
					User user = null;	
					final ArrayList<Place> destinations = new ArrayList<>();
					final ArrayList<AuthorComment> authors = new ArrayList<>();
					final ArrayList<Publication> comments = new ArrayList<>();
					final ArrayList<Trip> trips = parseTrips(context,
							jsheader.getAsObject("trips"));
					//Users
					final JSONObject jsusers = jsheader.getAsObject("users");
					if (jsusers != null) {

						final ArrayList<String> keys = jsusers.keys();
						final int sizeKeys = keys.size();

						for(int i = 0;i < sizeKeys;i++) {

							
							// Each user entry is first parsed as an AuthorComment to read its id.
							// The entry matching user_id is parsed again as a full User and kept
							// out of authors, while every other entry becomes an author. If two
							// entries share that id, the later one replaces the earlier user.
							AuthorComment author = AuthorComment.parse(jsusers.getAsObject(keys.get(i)));
							if(author != null)
							{
								if(author.getId() == id)
								{
									user = User.parse(jsusers.getAsObject(keys.get(i)));
									if (user == null) {
										log.logError("Active user is NULL: " + keys.get(i));
										return null;
									}
									else
									{
										user.setToken(token);
									}
								}
								else
								{
									authors.add(author);
								}
							}
							else
							{
								log.logWarning("This user is NULL: " + keys.get(i));
							}

						}//for (int i = 0; i < sizeKeys; i++)
						
					}//if (jsusers != null)

					if(user == null)
					{
						log.logError("User::user is NULL");
						current = null;
					} else {
						current = new UserCurrent(user, destinations, authors, trips, comments);
					}
				}
				else
				{
					current = null;
				}
				
			}
			
		}
		
		return current;

	}
	
	/**
	 * Keys of jtrips are visited in the order keys() returns them; a missing trips object yields
	 * an empty list and a warning.
	 */
	public static ArrayList<Trip> parseTrips(G3MContext context, JSONObject jtrips) {

		ILogger log = ILogger.instance();
		final ArrayList<Trip> trips = new ArrayList<>();

		if (jtrips != null) {
			final ArrayList<String> keys    = jtrips.keys();
			final int               sizeKeys = keys.size();
			for (int i = 0; i < sizeKeys; i++) {
				JSONObject jtrip = jtrips.getAsObject(keys.get(i));
				Trip trip = Trip.parse(jtrip);

				if (trip != null) {
					trips.add(trip);
				} else {
					log.logError("This trip is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't any Trips: trips is NULL");
		}

		return trips;
	}

	/***
	 * Parse the places obtained by a Download
	 * 
	 * @param context
	 * @param jdestinations
	 */
	public static ArrayList<Place> parseDestinations(G3MContext context,
			JSONObject jdestinations) {

		ILogger log = ILogger.instance();
		final ArrayList<Place> places = new ArrayList<>();
		if (jdestinations != null) {
			final ArrayList<String> keys = jdestinations.keys();
			final int sizeKeys = keys.size();


			for (int i = 0; i < sizeKeys; i++) {
				JSONObject jplace = jdestinations.getAsObject(keys.get(i));
				Place place = Place.parse(jplace);

				if (place != null) {
					places.add(place);
				} else {
					log.logError("This place is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't any Places/Destinations: destinations is NULL");
		}
		
		return places;
	}

	/**
	 * Each parsed user is passed to save(context) before being added, so this method has that side
	 * effect as well as returning the list; parseAuthors does the same for authors.
	 */
	public static ArrayList<User> parseUsers(G3MContext context,
			JSONObject jsusers) {

		ILogger log = ILogger.instance();
		final ArrayList<User> users = new ArrayList<>();
		if (jsusers != null) {
			final ArrayList<String> keys = jsusers.keys();
			final int sizeKeys = keys.size();

			for (int i = 0; i < sizeKeys; i++) {

				JSONObject jsuser = jsusers.getAsObject(keys.get(i));
				User aux = User.parse(jsuser);
				if (aux != null) {
					aux.save(context);
					users.add(aux);
				} else {
					log.logError("This user is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't users: users is NULL");
		}
		
		return users;
	}
	
	public static ArrayList<AuthorComment> parseAuthors(G3MContext context,
			JSONObject jsusers) {

		ILogger log = ILogger.instance();
		final ArrayList<AuthorComment> authors = new ArrayList<>();
		if (jsusers != null) {
			final ArrayList<String> keys = jsusers.keys();
			final int sizeKeys = keys.size();

			for (int i = 0; i < sizeKeys; i++) {

				JSONObject jsuser = jsusers.getAsObject(keys.get(i));
				AuthorComment aux = AuthorComment.parse(jsuser);
				if (aux != null) {
					aux.save(context);
					authors.add(aux);
				} else {
					log.logError("This author is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't authors: users is NULL");
		}
		
		return authors;
	}

	/**
	 * Entries are read by array index; an entry that fails to parse logs its index and is skipped.
	 */
	public static ArrayList<RelatedTrip> parseRelatedTrips(G3MContext context,
			JSONArray jsArrayObject) {

		ILogger log = ILogger.instance();
		final ArrayList<RelatedTrip> objects = new ArrayList<>();
		if (jsArrayObject != null) {

			final int sizeKeys = jsArrayObject.size();

			for (int i = 0; i < sizeKeys; i++) {

				JSONObject jsRelatedTrip = jsArrayObject.getAsObject(i);
				RelatedTrip aux = RelatedTrip.parse(jsRelatedTrip);
				if (aux != null) {
					objects.add(aux);
				} else {
					log.logError("This RelatedTrip is NULL: %i", i);
				}
			}
		} else {
			log.logWarning("There aren't RelatedTrips: related_trips is NULL");
		}
		return objects;
	}

	/**
	 * users must not be null, since its size is read first. A publication whose author id is not
	 * -1 receives the name, user name and icon URL of every user with that id, so with duplicate
	 * ids the last match wins. Publications are then grouped by their place id string: two
	 * publications for place "7" give {"7": [first, second]} in key order.
	 */
	public static HashMap<String, ArrayList<Publication>> parsePublicationsWithUsers(G3MContext context, JSONObject jscomments, ArrayList<User> users) {

		ILogger log = ILogger.instance();

		//Get total users
		int usersSize = users.size();

		// Load Publications (comments)
		HashMap<String, ArrayList<Publication>> mapComments = new HashMap<>();
		if (jscomments != null) {
			final ArrayList<String> keys = jscomments.keys();
			final int sizeKeys = keys.size();

			for (int i = 0; i < sizeKeys; i++) 
			{

				//Parsing each comment in the list
				Publication aux = Publication.parse(jscomments.getAsObject(keys.get(i)));
				if (aux != null) {
					
					if (aux.getAuthorUserId() != -1) //lazy user
					{
						for (int j = 0; j < usersSize; j++) {
							final User user = users.get(j);
							if (user.getId() == aux.getAuthorUserId()){
								aux.lazyUser(user.getId(), user.getName(), user.getUserName(), user.getUserIconURL());
							}
						}//Users for
					}

					//calculating the hashtable
					Boolean contain = mapComments.containsKey(aux.getStrPlaceId());
					if (contain) {
						ArrayList<Publication> list = mapComments.get(aux.getStrPlaceId());
						list.add(aux);
					}
					else {
						ArrayList<Publication> list = new ArrayList<>();
						list.add(aux);
						mapComments.put(aux.getStrPlaceId(), list);
					}

					
				} else {
					log.logError("This comment is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't comments: comments is NULL");
		}

		return mapComments;
	}

	/***
	 * Parse and save the places obtained by a Download
	 * 
	 * @param context
	 * @param jsdestinations
	 */
	public static void parsePlace(G3MContext context, final int placeId,
			JSONObject jsdestinations,
			HashMap<String, ArrayList<Publication>> mapComments,
			GetEvvovioObjectListener evvovioObjectListener) {

		// Does nothing when jsdestinations is null; otherwise mapComments must be non-null. Each
		// place gets its publication list from the map by its id string, or a new empty list when
		// the map has no entry for it.
		if (jsdestinations != null) {
			ILogger log = ILogger.instance();

			final ArrayList<String> keys = jsdestinations.keys();
			final int sizeKeys = keys.size();

			for (int i = 0; i < sizeKeys; i++) {
				JSONObject object = jsdestinations.getAsObject(keys.get(i));
				final Place place = Place.parse(object);
				
				if (place != null) {
					Boolean contain = mapComments.containsKey(place.getStrId());
					if (contain) {
						place.setPublications(mapComments.get(place.getStrId()));
					} else {
						ArrayList<Publication> publications = new ArrayList<>();
						place.setPublications(publications);
					}
					
					// The listener is notified before the place is saved, and only for a place
					// whose numeric id equals placeId. If several entries share that id, it is
					// notified once for each.
					if (place.getId() == placeId && evvovioObjectListener != null) {
						evvovioObjectListener.onGetEvvovioObject(place);
					}

					place.save(context);
				} else {
					log.logError("This place is NULL: " + keys.get(i));
				}
			}

		}
	}

	/**
	 * Follows the same key walk as the other parsers: failures are logged and skipped, and a null
	 * input gives an empty list.
	 */
	public static ArrayList<PlaceRecommendation> parseRecommendations(JSONObject jsrecommendation){
		final ILogger log = ILogger.instance();
		final ArrayList<PlaceRecommendation> recommendations = new ArrayList<>();
		if (jsrecommendation != null) {
			final ArrayList<String> keys = jsrecommendation.keys();
			final int sizeKeys = keys.size();

			for (int i = 0; i < sizeKeys; i++) {
				PlaceRecommendation aux = PlaceRecommendation.parse(jsrecommendation.getAsObject(keys.get(i)));
				if (aux != null) {
					recommendations.add(aux);
				} else {
					log.logError("This PlaceRecommendation is NULL: " + keys.get(i));
				}
			}
		} else {
			log.logWarning("There aren't recommendation: recommendation is NULL");
		}
		return recommendations;
	}
	
	/**
	 * An empty error string means success. onSuccess gets "success" only for a SUCCESS status with
	 * a 'result' object. Every other path fills error, so onError is called whenever a listener
	 * was given.
	 */
	public static void parsePostResponse(JSONObject jsonObj, GenericListener listener){
		
		String error = "";
		
		if (jsonObj != null)
		{
			JSONNumber jsStatus = jsonObj.getAsNumber("status");
			if (jsStatus != null)
			{
				int status = (int) jsStatus.value() + 1;
				Response_Status success = Response_Status.SUCCESS;
				if (Response_Status.forValue(status) == success) {

				    JSONObject jsResult = jsonObj.getAsObject("result");
					if (jsResult != null) {
						listener.onSuccess("success");
					} else {
						error = "Incorrect Response: 'result' is null";
					}

				} else {

					// The server's message is reported, or "Error Message" when the field is
					// absent.
					error = jsonObj.getAsString("message", "Error Message");

				}

			} else {
				error= "Incorrect Response: 'status' is null";
			}
		} else {
			error= "Incorrect Response: 'json' is null";
		}
		
		if (listener != null && error.equals("") == false){
			listener.onError(error);
		}
		
	}
	
}
