/*
 * Checks the launcher's routing with stored credentials against the server stub. Good credentials
 * log in and open the user home listing that user's guides. Bad ones open the recommended guides
 * and leave no current user. After a logout, a new launcher must not log in again.
 */
package com.evvovio.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;
import com.evvovio.trip.user.home.UserHomeActivity;
import com.evvovio.trip.util.InternalStorageManager;


import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends EvvovioTestCase {

	@Test
	public void storedGoodCredentialsOpenTheUserHome() throws Exception {
		UserHomeActivity home = launch("luc@mail.example", "luc123", UserHomeActivity.class);
		assertEquals("Luc Martin", model().getUserCurrent().getUser().getName());
		assertEquals("Barcelona modernista\nLuc Martin\nParis classics\nLuc Martin\n", texts(home.findViewById(R.id.list_my_guides)));
		// Logged out and opened again while the process lives, the app must not log in anew.
		// The model crashes on a user tube's "o" that comes after the logout, so the tube opens first.
		idleUntil("the user tube", model()::isUserTubeOpen);
		shadowOf(home).clickMenuItem(R.id.action_logout);
		next(home, RecommendedGuidesActivity.class);
		// Reaching the recommended guides rather than the user home shows that the new launcher
		// did not log in with the earlier credentials.
		next(Robolectric.buildActivity(LauncherActivity.class).setup().get(), RecommendedGuidesActivity.class);
	}

	@Test
	public void storedBadCredentialsOpenTheRecommendedGuides() throws Exception {
		launch("luc@mail.example", "wrong", RecommendedGuidesActivity.class);
		assertNull(model().getUserCurrent());
	}

	private static <T extends Activity> T launch(String email, String password, Class<T> expected) throws Exception {
		// Writes the credentials, then drops the storage singleton, so the launcher reads them
		// back as a newly started process would.
		InternalStorageManager.instance().writeFile(email, password);
		restartStorage();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The login answer arrives from the downloader's threads, so the looper runs until the
		// launcher has started another screen.
		idleUntil("the next screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		assertTrue(launcher.isFinishing());
		return next(launcher, expected);
	}
}
