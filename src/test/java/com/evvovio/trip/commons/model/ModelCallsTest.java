/*
 * Exercises EvvovioModel and its objects against the server stub and the context's storage. It
 * covers the session check of a logged-in user, places saved on load and read back lazily, a
 * trip's downloaded state seen from two objects, the day lists of a complete trip, stored users
 * with special characters, and failed or unreadable answers. Answers go either through the real
 * downloader, by fetch, or straight into onPacketDownloaded as bytes built by answer(). Reflection
 * counts the marks in the model's places renderer to see what the map filter lets through.
 */
package com.evvovio.trip.commons.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;
import com.evvovio.trip.commons.listener.CompleteTripDownloadedListener;
import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.listener.PlaceGetNearbyDownloadListener;
import com.evvovio.trip.commons.listener.TripGuidesDownloadedListener;
import com.evvovio.trip.commons.listener.UserGetDownloadListener;
import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.commons.listener.UserStatusListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.MarksRenderer;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;
import org.junit.Test;

public class ModelCallsTest extends EvvovioTestCase {

	/** Job 14: user.get with the session's token keeps the user; with a bad token the user is cleared with the server's message. */
	@Test
	public void sessionCheckClearsTheUserOnlyForABadToken() {
		EvvovioModel model = model();
		// Logs in first to have a current user and its token. The wait for the user tube makes
		// sure it has opened before the user is cleared below.
		fetch(model.getEvvovioAPI().getUserLoginURL("luc@mail.example", "luc123"), new UserLoginDownloadListener(model));
		idleUntil("login", () -> model.getUserCurrent() != null);
		idleUntil("the user tube", model::isUserTubeOpen);
		UserCurrent user = model.getUserCurrent();
		List<String> reasons = new ArrayList<>();
		// Set after the login, so only the outcomes of the two session checks are recorded.
		model.setUserStatusListener(new UserStatusListener() {
			public void onUserLogged() {
				reasons.add("logged");
			}

			public void onUserNoLogged(String reason) {
				reasons.add(reason);
			}

			public void dispose() {
			}
		});
		String token = user.getUser().getToken();
		fetch(model.getEvvovioAPI().getUserGetURL("2", token), new UserGetDownloadListener(model, token));
		// With the session's own token, the same UserCurrent object stays in place, checked by
		// identity.
		assertSame(user, model.getUserCurrent());
		// An unknown token clears the user. The server's message reaches onUserNoLogged, and no
		// "logged" entry is ever heard.
		fetch(model.getEvvovioAPI().getUserGetURL("2", "expired"), new UserGetDownloadListener(model, "expired"));
		assertNull(model.getUserCurrent());
		assertEquals(List.of("Invalid or expired session, please log in again"), reasons);
	}

	/** Job 14: loadSelectedPlace saves the place (BSON); lazyPlace reads it back without the server or fetches an unsaved one; the map filter picks the marks. */
	@Test
	public void savedPlacesLoadWithoutTheServerAndTheFilterPicksTheirMarks() throws Exception {
		EvvovioModel model = model();
		G3MContext context = model.getContext();
		model.setSelectedPlace(Place.parse(json("{'id':301,'format':0,'type':5,'lat':41.89,'lng':12.49}")));
		model.loadSelectedPlace();
		idleUntil("place saved", () -> EvvovioObject.readById(context, new URL("place://301")) != null);

		// Under the HOTEL filter the saved place adds no mark. Under PLACE below, the fetched one
		// adds one.
		model.setMapFilterOption(Place_Type.HOTEL);
		TripElement saved = element(301);
		// With an empty URL, the title and the two pictures must come from the stored copy.
		saved.lazyPlace(context, new URL(""), model);
		assertEquals("Colosseo", saved.getPlace().getTitle());
		assertEquals(2, saved.getPlace().getPictures().size());
		assertEquals(0, marks());

		model.setMapFilterOption(Place_Type.PLACE);
		// Place 302 was never saved, so lazyPlace has to fetch it through place.get and delivers
		// it asynchronously.
		assertNull(EvvovioObject.readById(context, new URL("place://302")));
		TripElement fetched = element(302);
		fetched.lazyPlace(context, model.getEvvovioAPI().getPlaceGetURL(302), model);
		idleUntil("place.get", () -> fetched.getPlace() != null);
		assertEquals("Foro Romano", fetched.getPlace().getTitle());
		assertEquals(1, marks());
	}

	/** Job 14: the downloaded state a Trip writes reads back in that Trip and in the RelatedTrip of the same guide. */
	@Test
	public void downloadedStateOfATripReadsBackInTripAndRelatedTrip() {
		EvvovioModel model = model();
		G3MContext context = model.getContext();
		CompleteTrip[] trip = {null};
		RecommendedRelatedTrips[] guides = {null};
		// Both loads run at the same time, and the test waits until both listeners hold a result.
		model.loadCompleteTrip(102, new CompleteTripDownloadedListener() {
			public void onCompleteTripDownloaded(CompleteTrip completeTrip) {
				trip[0] = completeTrip;
			}

			public void onCompleteTripDownloadError(URL url, String errorMsg) {
			}

			public void dispose() {
			}
		});
		model.loadTripGuides("Art walk", new TripGuidesDownloadedListener() {
			public void onTripGuidesDownloaded(RecommendedRelatedTrips trips, String pattern) {
				guides[0] = trips;
			}

			public void onTripGuidesDownloadError(URL url, String errorMsg, String pattern) {
			}

			public void dispose() {
			}
		});
		idleUntil("trip and guides", () -> trip[0] != null && guides[0] != null);
		Trip saved = trip[0].getTrip();
		RelatedTrip related = guides[0].getRelatedById(102);
		// Before any update, the trip and the related trip both read as not downloaded.
		saved.lazyDownloadedState(context);
		related.lazyDownloadedState(context);
		assertFalse(saved.isDownloaded() || related.isDownloaded());

		// The trip writes its state. The related trip with the same id, 102, then reads that same
		// stored state.
		saved.updateDownloadedState(context);
		saved.lazyDownloadedState(context);
		related.lazyDownloadedState(context);
		assertTrue(saved.isDownloaded() && saved.isSynchronized());
		assertTrue(related.isDownloaded() && related.isSynchronized());
		// A trip's id is its own, whatever user id its JSON also carries.
		assertEquals(102, Trip.parse(json("{'id':102,'user_id':'2','format':0,'context_lat0':40.4,'context_lng0':-3.7,"
				+ "'context_lat1':40.5,'context_lng1':-3.6,'invitation_status':0}")).getId());
	}

	/** Job 6: every day up to the last one with elements gets its list, empty or not. */
	@Test
	public void daysWithoutElementsGetAnEmptyList() {
		// Elements on day offsets 0 and 5 give 6 days, 0 to 5. Day 3 gets an empty list, and day 5
		// holds element 2.
		Trip trip = Trip.parse(json("{'id':7,'format':0,'context_lat0':40.4,'context_lng0':-3.7,'context_lat1':40.5,'context_lng1':-3.6,"
				+ "'invitation_status':0,'trip_elements':[{'id':1,'trip_id':7,'type':'memento','text':'Arrive','day_offset':0,'next_element_id':2},"
				+ "{'id':2,'trip_id':7,'type':'memento','text':'Leave','day_offset':5,'next_element_id':0}]}"));
		CompleteTrip guide = new CompleteTrip(7, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(List.of(trip)));
		assertEquals(6, guide.getNumDays());
		assertEquals(0, guide.getTripElementsForDay(3).size());
		assertEquals(2, guide.getTripElementsForDay(5).get(0).getID());
	}

	/** Job 14: a parsed user is saved and reads back, quotes and backslashes in its texts included. */
	@Test
	public void savedUserKeepsQuotesAndBackslashes() throws Exception {
		G3MContext context = model().getContext();
		// The quotes and the backslash must survive being stored and parsed back.
		String name = "Ana \"Nani\" García", username = "nani\\madrid";
		// Built with org.json so the quotes and the backslash are escaped in the JSON text.
		String users = new org.json.JSONObject().put("7", new org.json.JSONObject().put("id", 7).put("format", 0)
				.put("name", name).put("username", username)).toString();
		// Parsing stores each user, and readById then reads the stored copy back through the
		// user's id URL.
		User user = EvvovioParser.parseUsers(context, IJSONParser.instance().parse(users).asObject()).get(0);
		User read = User.parse(EvvovioObject.readById(context, user.getIdURL()).asObject());
		assertEquals(name, read.getName());
		assertEquals(username, read.getUserName());
	}

	/** Jobs 9 and 14: a failed status without a message, or a body that isn't JSON, reaches the listeners as an error. */
	@Test
	public void failedOrUnreadableAnswersReachTheListenersAsErrors() {
		EvvovioModel model = model();
		G3MContext context = model.getContext();
		URL url = new URL("http://en.tripsite.example/");
		List<String> errors = new ArrayList<>();
		Place place = Place.parse(json("{'id':301,'format':0,'type':5,'lat':41.89,'lng':12.49}"));
		place.setPlaceChangedListener(new PlaceChangedListener() {
			public void onPlaceChanged(int placeId) {
				errors.add("place " + placeId);
			}

			public void onError(String message) {
			}

			public void dispose() {
			}
		});
		// The place's two answers leave it in different states. An unreadable body marks the
		// photos as not lazy, and a failed status marks both photos and publications as lazy.
		place.onPacketDownloaded(context, url, "place.get.pictures", answer("<html>"), null);
		assertFalse(place.isPhotosLazy());
		place.onPacketDownloaded(context, url, "place.get.pictures", answer("{'status':8}"), null);
		assertTrue(place.isPhotosLazy() && place.isPublicationsLazy());

		// onGetEvvovioObject records nothing, so only onGetEvvovioObjectError adds entries for
		// these calls.
		GetEvvovioObjectListener objects = new GetEvvovioObjectListener() {
			public void onGetEvvovioObject(EvvovioObject object) {
			}

			public void onGetEvvovioObjectError(String error) {
				errors.add(error);
			}

			public void dispose() {
			}
		};
		model.onPacketDownloaded(context, url, "place.get", answer("<html>"), objects);
		model.onPacketDownloaded(context, url, "place.get", answer("{'status':10}"), objects);
		// The list holds one change of place 301 and one error, the one for the status without a
		// message.
		assertEquals(List.of("place 301", "Incorrect Response: 'message' is null"), errors);
		// Given a failed status, the nearby listener leaves the model's nearby places empty.
		new PlaceGetNearbyDownloadListener(model).onDownload(url, answer("{'status':10}"), false);
		assertTrue(model.getNearbyPlaces().isEmpty());
	}

	/** A server answer as the downloader hands it on. */
	private static IByteBuffer answer(String text) {
		// Single quotes are swapped for double quotes so the JSON can be written inside Java
		// strings, then encoded as UTF-8.
		return new IByteBuffer(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the listener on the answer through the app's downloader and waits for it. */
	private static void fetch(URL url, IBufferDownloadListener listener) {
		boolean[] done = {false};
		// The wrapper raises the flag only on a download or an error. A cancel leaves it false,
		// and the wait below would then time out.
		model().getContext().getDownloader().requestBuffer(url, 10000L, TimeInterval.zero(), false, new IBufferDownloadListener() {
			public void onDownload(URL u, IByteBuffer buffer, boolean expired) {
				listener.onDownload(u, buffer, expired);
				done[0] = true;
			}

			public void onError(URL u) {
				listener.onError(u);
				done[0] = true;
			}

			public void onCancel(URL u) {
			}

			public void onCanceledDownload(URL u, IByteBuffer buffer, boolean expired) {
			}
		}, true);
		// The URL path names what is being awaited in a timeout message.
		idleUntil(url.getPath(), () -> done[0]);
	}

	private static org.alnezo.mobile.generated.JSONObject json(String text) {
		return IJSONParser.instance().parse(text.replace('\'', '"')).asObject();
	}

	private static TripElement element(int placeId) {
		// A place element of trip 104 that points at the given place. It is given the model's
		// listener, so the loaded place can add its mark to the map.
		TripElement element = TripElement.parse(json("{'id':1,'trip_id':104,'type':'place','place_id':" + placeId + "}"));
		element.setPlaceOfTripElementLoadedListener(new ModelPlaceOfTripElementLoadedListener(model()));
		return element;
	}

	private static int marks() throws Exception {
		// Reads the renderer's private _marks list by reflection to count the marks the filter let
		// through.
		Field marks = MarksRenderer.class.getDeclaredField("_marks");
		marks.setAccessible(true);
		return ((List<?>) marks.get(model().getPlaces())).size();
	}
}
