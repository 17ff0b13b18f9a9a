/*
 * Builds the request URLs for a JSON REST service. The constructor fixes the server base path,
 * which ends in "?", from the language in AppEnvironment. Each builder method then writes
 * "method=..." and its parameters, in order, into an IStringBuilder and prefixes the result with
 * that base path to form a URL. Each builder method disposes its builder before returning. The
 * recover-account and register paths are rebuilt from the language on every call instead of using
 * the stored base.
 */
package com.evvovio.trip.commons.model;

import android.net.Uri;

import com.evvovio.trip.commons.basic.AppEnvironment;

import java.util.ArrayList;

import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.Sector;
import org.alnezo.mobile.generated.URL;

public class EvvovioAPI {

	/**
	 * Fixed once at construction, so a later language change in AppEnvironment does not reach the
	 * query URLs built from it.
	 */
	private final URL _serverURL;
	private final String _apiKey;
	private final URL _tubesURL;

	/**
	 * These strings match the method values written by getCompleteTripGetURL, getRelatedTripsURL
	 * and getTripListGetURL, and those in the place group below match the place builders.
	 */
	public static final String packageTripGet                = "trip.get";
	public static final String packageTripSearchTemplate     = "trip.search.template";
	public static final String packageTripListGet            = "trip.list.get";

	public static final String packetPlaceGet                = "place.get";
	public static final String packetPlaceGetPictures        = "place.get.pictures";
	public static final String packetPlaceGetPublications    = "place.get.publications";

	/**
	 * The language value becomes the subdomain, and the trailing "?" lets each builder append its
	 * query directly after the path with no separator.
	 */
	private String getServerURLPath() {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("http://");
		isb.addString(AppEnvironment.instance().getEvvovioLanguage());
		isb.addString(".tripsite.example/services/api/rest/json/?");
		final String result = isb.getString();
		// getString has already produced an immutable String, so releasing the builder afterwards
		// does not affect the returned value.
		if (isb != null) isb.dispose();
		return result;
	}

	public EvvovioAPI(final URL tubesURL,
			final String apiKey) {
		// Runs inside the constructor, so the language is read at the moment this object is
		// created.
		_serverURL = new URL(getServerURLPath());
		// Holds its own URL built from the argument rather than the caller's instance.
		_tubesURL = new URL(tubesURL);
		_apiKey = apiKey;
	}

	public void dispose(){
	}

	public final URL getTubeURL(){
		return _tubesURL;
	}

	/**
	 * Reads the language on each call, so unlike _serverURL it follows changes made after
	 * construction.
	 */
	public final String getRecoverAccountURLPath() {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("http://");
		isb.addString(AppEnvironment.instance().getEvvovioLanguage());
		isb.addString(".tripsite.example/app/recover-account");
		final String result = isb.getString();
		if (isb != null) isb.dispose();
		return result;
	}

	public final String getRegisterURLPath() {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("http://");
		isb.addString(AppEnvironment.instance().getEvvovioLanguage());
		isb.addString(".tripsite.example/app/register");
		final String result = isb.getString();
		if (isb != null) isb.dispose();
		return result;
	}

	/**
	 * Uri.encode percent-encodes the user name and password, so characters such as "&" or "=" in
	 * them cannot split the query; the api key is appended as given.
	 */
	public final URL getUserLoginURL(final String user,
			final String password) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=user.login");
		isb.addString("&username="+Uri.encode(user));
		isb.addString("&password="+Uri.encode(password));
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * The user id and token go into the query exactly as passed, with no encoding step.
	 */
	public final URL getUserGetURL(final String userId,
			final String token) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=user.get");
		isb.addString("&id="+userId);
		isb.addString("&auth_token="+token);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	public final URL getUserGetCurrentURL(final String token) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=user.get.current");
		isb.addString("&auth_token="+token);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	public final URL getUserGetWebsocketURL(final String token) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=user.get.websocket");
		isb.addString("&auth_token="+token);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * The id is written with addInt, so trip_id 42 yields
	 * "method=trip.get.websocket&id=42&api_key=..." after the base path.
	 */
	public final URL getTripGetWebsocketURL(final int trip_id){
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=trip.get.websocket");
		isb.addString("&id=");
		isb.addInt(trip_id);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * Latitude and longitude are sent in degrees, in the text addDouble produces for them.
	 */
	public final URL getPlaceGetNearbyURL(final Geodetic2D position){
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.get.nearby");
		isb.addString("&lat=");
		isb.addDouble(position._latitude._degrees);
		isb.addString("&lon=");
		isb.addDouble(position._longitude._degrees);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * The sector's lower corner supplies lat_min and lon_min and its upper corner lat_max and
	 * lon_max. Each place type is followed by a comma, so ["museum","park"] gives
	 * "&place_type=museum,park," and an empty list leaves the parameter with no value.
	 */
	public final URL getRecommendedPlacesURL(final Sector sector, final ArrayList<String> placesTypes){
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.get.recommendation");
		isb.addString("&lat_min=");
		isb.addDouble(sector._lower._latitude._degrees);
		isb.addString("&lon_min=");
		isb.addDouble(sector._lower._longitude._degrees);
		isb.addString("&lat_max=");
		isb.addDouble(sector._upper._latitude._degrees);
		isb.addString("&lon_max=");
		isb.addDouble(sector._upper._longitude._degrees);
		isb.addString("&place_type=");
		final int size_types = placesTypes.size();
		for (int i=0; i< size_types; i++){
			isb.addString(placesTypes.get(i));
			isb.addString(",");
		}
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	public final URL getPlaceGetURL(final int placeId) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.get");
		isb.addString("&place_id=");
		isb.addInt(placeId);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * With an empty token the auth_token parameter is left out entirely; a null token throws on
	 * equals before any URL is built.
	 */
	public final URL getCompleteTripGetURL(final int tripID,
			final String token) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=trip.get");
		if (!token.equals("")) {
			isb.addString("&auth_token="+token);
		}
		isb.addString("&id=");
		isb.addInt(tripID);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	public final URL getPlaceGetPublicationsURL(final int placeId) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.get.publications");
		isb.addString("&place_id=");
		isb.addInt(placeId);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * placeId is sent under both place_id and id, and the number of pictures requested is always
	 * 15.
	 */
	public final URL getPlaceGetPicturesURL(final int placeId,
			final String picSize) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.get.pictures");
		isb.addString("&place_id=");
		isb.addInt(placeId);
		isb.addString("&id=");
		isb.addInt(placeId);
		isb.addString("&amount=");
		isb.addInt(15);
		isb.addString("&pic_size="+picSize);
		isb.addString("&api_key="+_apiKey);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * placeId fills id, place_id and context_id alike; title and description are appended as
	 * given, and the auth token comes after the api key.
	 */
	public final URL getPlaceSubmitPictureURL(final int placeId,
			final String token,
			final String title,
			final String description){
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.submit.picture");
		isb.addString("&id=");
		isb.addInt(placeId);
		isb.addString("&place_id=");
		isb.addInt(placeId);
		isb.addString("&context_id=");
		isb.addInt(placeId);
		isb.addString("&title="+title);
		isb.addString("&description="+description);
		isb.addString("&api_key="+_apiKey);
		isb.addString("&auth_token="+token);

		final URL url = new URL(_serverURL._path + isb.getString());

		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * Each text field and pictureIds is replaced by "_" when empty, so every parameter is present
	 * with a non-empty value; for example, an empty linkPath produces "&link=_". Any of these
	 * strings being null throws on equals.
	 */
	public final URL getPlaceSubmitPublicationURL(final int contextId,
			final String token,
			final String title,
			final String text,
			final String linkPath,
			final String start_date,
			final String end_date,
			final Geodetic2D geoLocation,
			final String pictureIds) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=place.submit.publication");
		isb.addString("&place_id=");
		isb.addInt(contextId);
		isb.addString("&context_id=");
		isb.addInt(contextId);
			if (title.equals("")) {
				isb.addString("&title="+"_");
			} else {
				isb.addString("&title="+title);
			}
			if (text.equals("")) {
				isb.addString("&text="+"_");
			} else {
				isb.addString("&text="+text);
			}
			if (linkPath.equals("")) {
				isb.addString("&link="+"_");
			} else {
				isb.addString("&link="+linkPath);
			}
			if (start_date.equals("")) {
				isb.addString("&start_date="+"_");
			} else {
				isb.addString("&start_date="+start_date);
			}
			if (end_date.equals("")) {
				isb.addString("&end_date="+"_");
			} else {
				isb.addString("&end_date="+end_date);
			}
		isb.addString("&lat=");
		isb.addDouble(geoLocation._latitude._degrees);
		isb.addString("&lon=");
		isb.addDouble(geoLocation._longitude._degrees);
			if (pictureIds.equals("")) {
				isb.addString("&picture_ids="+"_");
			} else {
				isb.addString("&picture_ids="+pictureIds);
			}
		isb.addString("&api_key="+_apiKey);
		isb.addString("&auth_token="+token);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	public final URL getTripListGetURL(final String token,
			final boolean avoidRefusedTrips ){
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString("method=trip.list.get");
		isb.addString("&auth_token="+token);
		isb.addString("&api_key="+_apiKey);
		isb.addString("&avoid_refused_trips=");
		// The flag's text form is whatever addBool writes for a boolean.
		isb.addBool(avoidRefusedTrips);
		final URL url = new URL(_serverURL._path + isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}

	/**
	 * Unlike the other builders, the base path is written into the builder first, and the URL is
	 * made from the builder's whole string.
	 */
	public final URL getRelatedTripsURL(final String searchPattern,
			final int amount) {
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		isb.addString(_serverURL._path);
		isb.addString("method=trip.search.template");
		isb.addString("&api_key="+_apiKey);
		// The search pattern is percent-encoded, so spaces and "&" in it stay within this one
		// parameter.
		isb.addString("&search_pattern="+Uri.encode(searchPattern));
		// A zero or negative amount omits the amount parameter altogether.
		if (amount > 0) {
			isb.addString("&amount=");
			isb.addInt(amount);
		}
		final URL url = new URL(isb.getString());
		if (isb != null) isb.dispose();
		return url;
	}
}
