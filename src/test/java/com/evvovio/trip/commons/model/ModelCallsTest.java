package com.evvovio.trip.commons.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.commons.listener.CompleteTripDownloadedListener;
import com.evvovio.trip.commons.listener.TripGuidesDownloadedListener;
import com.evvovio.trip.commons.listener.UserGetDownloadListener;
import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.commons.listener.UserStatusListener;

import java.lang.reflect.Field;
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
		fetch(model.getEvvovioAPI().getUserLoginURL("luc@mail.example", "luc123"), new UserLoginDownloadListener(model));
		idleUntil("login", () -> model.getUserCurrent() != null);
		UserCurrent user = model.getUserCurrent();
		List<String> reasons = new ArrayList<>();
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
		assertSame(user, model.getUserCurrent());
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

		model.setMapFilterOption(Place_Type.HOTEL);
		TripElement saved = element(301);
		saved.lazyPlace(context, new URL(""), model);
		assertEquals("Colosseo", saved.getPlace().getTitle());
		assertEquals(2, saved.getPlace().getPictures().size());
		assertEquals(0, marks());

		model.setMapFilterOption(Place_Type.PLACE);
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
		saved.lazyDowndloadedState(context);
		related.lazyDowndloadedState(context);
		assertFalse(saved.isDowndloaded() || related.isDowndloaded());

		saved.updateDowndloadedState(context);
		saved.lazyDowndloadedState(context);
		related.lazyDowndloadedState(context);
		assertTrue(saved.isDowndloaded() && saved.isSynchronized());
		assertTrue(related.isDowndloaded() && related.isSynchronized());
	}

	/** Runs the listener on the answer through the app's downloader and waits for it. */
	private static void fetch(URL url, IBufferDownloadListener listener) {
		boolean[] done = {false};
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
		idleUntil(url.getPath(), () -> done[0]);
	}

	private static org.alnezo.mobile.generated.JSONObject json(String text) {
		return IJSONParser.instance().parse(text.replace('\'', '"')).asObject();
	}

	private static TripElement element(int placeId) {
		TripElement element = TripElement.parse(json("{'id':1,'trip_id':104,'type':'place','place_id':" + placeId + "}"));
		element.setPlaceOfTripElementLoadedListener(new ModelPlaceOfTripElementLoadedListener(model()));
		return element;
	}

	private static int marks() throws Exception {
		Field marks = MarksRenderer.class.getDeclaredField("_marks");
		marks.setAccessible(true);
		return ((List<?>) marks.get(model().getPlaces())).size();
	}
}
