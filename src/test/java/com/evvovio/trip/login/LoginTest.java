/*
 * Robolectric tests for the login screen, driven through the login helper, which fills both fields
 * and taps the access button. A good login must start the user home, finish the login activity,
 * close its progress dialog, set the model's current user, and store the credentials so they can
 * be read back after restartStorage. An empty field must fail locally with a toast and no dialog,
 * and a wrong password must show the server's message. Credentials containing plus and ampersand
 * must reach the server unchanged.
 */
package com.evvovio.trip.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.user.home.UserHomeActivity;
import com.evvovio.trip.util.InternalStorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends EvvovioTestCase {

	@Test
	public void goodLoginSetsUserStoresCredentialsAndOpensUserHome() throws Exception {
		LoginActivity login = login("ana@mail.example", "ana123");
		// The progress dialog shown by the access click, kept so its closing can be checked at the
		// end.
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil("the user home", () -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, UserHomeActivity.class);
		assertTrue(login.isFinishing());
		assertFalse(progress.isShowing());
		assertEquals("Ana García", model().getUserCurrent().getUser().getName());
		// The credentials are read back after restartStorage, so they must outlast it.
		restartStorage();
		assertEquals("ana@mail.example", InternalStorageManager.instance().getUserEmail());
		assertEquals("ana123", InternalStorageManager.instance().getUserPassword());
	}

	@Test
	public void emptyFieldShowsToastAndWrongPasswordShowsServerMessage() {
		LoginActivity login = login("ana@mail.example", "");
		assertEquals("Please type your email and password", ShadowToast.getTextOfLatestToast());
		// An empty password is caught before any request, so no progress dialog shows.
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
		login.findViewById(R.id.button_access).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so the latest alert dialog is the progress one until
		// the error alert replaces it.
		idleUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		assertFalse(progress.isShowing());
		assertEquals("Wrong email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(model().getUserCurrent());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void credentialsReachTheServerAsTyped() {
		// Plus and ampersand change meaning in a query string unless encoded; the expected user
		// name shows the server matched the typed credentials.
		LoginActivity login = login("tom+trips@mail.example", "tom&123");
		idleUntil("the user home", () -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, UserHomeActivity.class);
		assertEquals("Tom Baker", model().getUserCurrent().getUser().getName());
	}

	/** Opens the login screen, types the email and password and taps the access button. */
	public static LoginActivity login(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.button_access).performClick();
		return login;
	}
}
