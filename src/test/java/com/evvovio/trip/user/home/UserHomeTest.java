/*
 * Checks the user home screen reached through LoginTest.login. It lists the user's trips newest
 * first, and a tap opens the guide for that trip. The second test opens the recommended guides
 * from the menu, where up navigation shows and the overflow item is hidden. After logout the model
 * has no current user, the home finishes and the guides screen opens without up, with the overflow
 * visible and a login action. The stored email and password are then null.
 */
package com.evvovio.trip.user.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.ListView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.login.LoginActivity;
import com.evvovio.trip.login.LoginTest;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;
import com.evvovio.trip.util.InternalStorageManager;

import org.junit.Test;

public class UserHomeTest extends EvvovioTestCase {

	@Test
	public void listsTheUsersTripsNewestFirstAndTapOpensGuide() {
		UserHomeActivity home = home("ana@mail.example", "ana123");
		ListView list = home.findViewById(R.id.list_my_guides);
		// texts joins each row's title and author line by line, newest trip first. Position 1 is
		// therefore the older trip, id 101.
		assertEquals("Art walk in Madrid\nAna García\nMadrid in two days\nAna García\n", texts(list));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		GuideDetailActivity detail = next(home, GuideDetailActivity.class);
		assertEquals(101, detail.getIntent().getIntExtra("TRIP_ID", 0));
		assertEquals("Madrid in two days", detail.getActionBar().getTitle());
	}

	@Test
	public void guidesFromMenuOfferUpAndLogoutClearsTheUser() throws Exception {
		UserHomeActivity home = home("luc@mail.example", "luc123");
		shadowOf(home).clickMenuItem(R.id.action_go_to_recommended_guides);
		RecommendedGuidesActivity guides = next(home, RecommendedGuidesActivity.class);
		// Opened from the home menu, the guides screen offers up and hides the overflow item.
		assertTrue(up(guides));
		assertFalse(shadowOf(guides).getOptionsMenu().findItem(R.id.menu_overflow).isVisible());
		shadowOf(guides).clickMenuItem(android.R.id.home);
		assertTrue(guides.isFinishing());

		// The model crashes on a user tube's "o" that comes after the logout, so the tube opens first.
		idleUntil("the user tube", model()::isUserTubeOpen);
		shadowOf(home).clickMenuItem(R.id.action_logout);
		// Logout clears the current user and finishes the home inside the click itself, with no
		// wait.
		assertNull(model().getUserCurrent());
		assertTrue(home.isFinishing());
		guides = next(home, RecommendedGuidesActivity.class);
		assertFalse(up(guides));
		assertTrue(shadowOf(guides).getOptionsMenu().findItem(R.id.menu_overflow).isVisible());
		shadowOf(guides).clickMenuItem(R.id.action_login);
		next(guides, LoginActivity.class);
		// The credentials are read only after restartStorage, so the nulls describe what remains
		// after that restart, not just the values held in memory.
		restartStorage();
		assertNull(InternalStorageManager.instance().getUserEmail());
		assertNull(InternalStorageManager.instance().getUserPassword());
	}

	private static UserHomeActivity home(String email, String password) {
		LoginActivity login = LoginTest.login(email, password);
		// The user home starts only after the login answer arrives, so this polls with peek, which
		// leaves the started intent in place for next to take.
		idleUntil("the user home", () -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, UserHomeActivity.class);
	}

	private static boolean up(Activity activity) {
		// The up arrow shows when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
		// options.
		return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}
}
