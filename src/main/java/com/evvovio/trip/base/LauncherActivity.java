/*
 * Chooses the first screen. With a stored email and password it sends a login request through the
 * model's downloader and waits, as the model's UserStatusListener, for onUserLogged or
 * onUserNoLogged. Every path ends in open(), which clears that listener, starts the next screen
 * and finishes the launcher.
 */
package com.evvovio.trip.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.commons.listener.UserStatusListener;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;
import com.evvovio.trip.user.home.UserHomeActivity;
import com.evvovio.trip.util.InternalStorageManager;

import org.alnezo.mobile.generated.TimeInterval;

/**
 * Logs in with the credentials an earlier login stored and opens the user home; without them, or
 * when that login fails, opens the recommended guides.
 */
public class LauncherActivity extends Activity implements UserStatusListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String email = InternalStorageManager.instance().getUserEmail();
		String password = InternalStorageManager.instance().getUserPassword();
		// Both values must be present. An email without a password counts as no stored login and
		// skips the network.
		if (email == null || password == null) {
			open(RecommendedGuidesActivity.class);
			return;
		}
		EvvovioModel model = EvvovioApplication.instance().getModel();
		// Registered before the request is sent, so the answer handled by
		// UserLoginDownloadListener can reach this activity.
		model.setUserStatusListener(this);
		model.getContext().getDownloader().requestBuffer(model.getEvvovioAPI().getUserLoginURL(email, password),
				10000L, TimeInterval.zero(), false, new UserLoginDownloadListener(model), false);
	}

	@Override
	public void onUserLogged() {
		open(UserHomeActivity.class);
	}

	@Override
	public void onUserNoLogged(String error) {
		open(RecommendedGuidesActivity.class);
	}

	@Override
	public void dispose() {
	}

	private void open(Class<? extends Activity> screen) {
		// Cleared before leaving, so later user-status changes in the model no longer call this
		// finished activity. finish() also keeps the launcher out of the back stack.
		EvvovioApplication.instance().getModel().setUserStatusListener(null);
		startActivity(new Intent(this, screen));
		finish();
	}
}
