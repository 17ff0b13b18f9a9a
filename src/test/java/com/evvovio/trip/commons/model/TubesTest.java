/*
 * Drives the app through Robolectric to check the tubes: opening a guide with no user leaves them
 * closed, a login opens the user tube, and a later watchdog tick opens the trip tube for the open
 * guide. After the stub server closes both tubes, they reopen. Each check counts the auth frames
 * the stub server has recorded, using the count captured in seen as a baseline, and matches them
 * against regexes for the user frame and the trip frame. A logout then closes both tubes before a
 * second user logs in.
 */
package com.evvovio.trip.commons.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;

import java.time.Duration;
import java.util.List;

import org.alnezo.mobile.generated.TimeInterval;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class TubesTest extends EvvovioTestCase {

	/**
	 * Regex for the start of a JSON string array whose one element is escaped JSON holding an auth
	 * object with a 32-character lowercase hex key and user 1; the backslash layers are the Java
	 * escape, the regex escape and the JSON-inside-a-string escape.
	 */
	private static final String KEY = "\\[\"\\{\\\\\"auth\\\\\":\\{\\\\\"key\\\\\":\\\\\"[0-9a-f]{32}\\\\\",\\\\\"user\\\\\":1";
	/**
	 * The user frame must end right after the user id, while the trip frame adds trip 101, the
	 * guide opened at the start of the test.
	 */
	private static final String USER_FRAME = KEY + "\\}\\}\"\\]";
	private static final String TRIP_FRAME = KEY + ",\\\\\"trip\\\\\":101\\}\\}\"\\]";

	/** Job 12: a guide open without a user opens no trip tube; after login both tubes open and reopen after a server close. */
	@Test
	public void tubesOpenWithTheUserAndReopenAfterTheServerClosesThem() {
		EvvovioModel model = model();
		RecommendedGuidesActivity guides = Robolectric.buildActivity(RecommendedGuidesActivity.class).setup().get();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		idleUntil("guides", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		next(guides, GuideDetailActivity.class);
		idleUntil("guide", () -> model.getCurrentCompleteTrip() != null);
		assertEquals(101, model.getCurrentCompleteTrip().getTrip().getId());
		// Frames sent before this point are ignored, so every later index is an offset from seen.
		int seen = StubServer.authFrames().size();
		watchdog(2); // its first tick is skipped; the second finds a trip but no user

		model.getContext().getDownloader().requestBuffer(model.getEvvovioAPI().getUserLoginURL("ana@mail.example", "ana123"),
				10000L, TimeInterval.zero(), false, new UserLoginDownloadListener(model), false);
		// Both conditions are needed because the frame at index seen is read right after and must
		// already be recorded.
		idleUntil("user tube", () -> model.isUserTubeOpen() && StubServer.authFrames().size() > seen);
		List<String> frames = StubServer.authFrames();
		assertTrue(frames.get(seen), frames.get(seen).matches(USER_FRAME));
		// No watchdog tick has run since the login, and the trip tube only opens on the tick that
		// follows.
		assertFalse(model.isTripTubeOpen());

		watchdog(1);
		idleUntil("trip tube", () -> model.isTripTubeOpen() && StubServer.authFrames().size() > seen + 1);
		assertTrue(StubServer.authFrames().get(seen + 1).matches(TRIP_FRAME));

		StubServer.closeTubes();
		idleUntil("tubes closed", () -> !model.isUserTubeOpen() && !model.isTripTubeOpen());
		watchdog(1);
		// Reopening must add exactly two frames, at seen + 2 and seen + 3, one for each tube.
		idleUntil("tubes reopened", () -> model.isUserTubeOpen() && model.isTripTubeOpen() && StubServer.authFrames().size() == seen + 4);
		frames = StubServer.authFrames().subList(seen + 2, seen + 4);
		// The tubes reconnect in no fixed order, so XOR requires exactly one of the two frames to
		// be the user frame; a trip frame never matches USER_FRAME, because that regex needs the
		// braces right after user 1.
		assertTrue(frames.toString(), frames.get(0).matches(USER_FRAME) ^ frames.get(1).matches(USER_FRAME));
		assertTrue(frames.toString(), frames.get(0).matches(TRIP_FRAME) ^ frames.get(1).matches(TRIP_FRAME));

		// A logout closes both tubes; the next user's login opens a user tube of its own.
		model.setUser(null);
		idleUntil("tubes closed at logout", () -> !model.isUserTubeOpen() && !model.isTripTubeOpen());
		model.getContext().getDownloader().requestBuffer(model.getEvvovioAPI().getUserLoginURL("luc@mail.example", "luc123"),
				10000L, TimeInterval.zero(), false, new UserLoginDownloadListener(model), false);
		idleUntil("Luc's user tube", () -> model.isUserTubeOpen() && StubServer.authFrames().size() > seen + 4);
		// The new login's frame ends with user 2 and carries no trip, so a fresh user tube was
		// opened for it.
		assertTrue(StubServer.authFrames().get(seen + 4).endsWith("\\\"user\\\":2}}\"]"));
	}

	/** Runs the tube watchdog (every 5 s on the main looper) the given number of times. */
	private static void watchdog(int ticks) {
		// Advances the paused main looper's clock by 5 s per tick, running every task that falls
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5L * ticks));
	}
}
