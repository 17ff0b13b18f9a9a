/*
 * Static helpers that show toasts and alert dialogs. Toasts use the application from
 * EvvovioApplication, so they need no activity. Dialogs need the activity they appear over.
 */
package com.evvovio.trip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;

public class ViewUtil {

	public static void showToast(int messageId) {
		Toast.makeText(EvvovioApplication.instance(), messageId, Toast.LENGTH_LONG).show();
	}

	public static void showAlertMessage(Activity activity, int titleId, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public static void showAlertMessage(Activity activity, int titleId, int messageId) {
		// Resolves the string resource and delegates, so both overloads build the same dialog with
		// a single OK button.
		showAlertMessage(activity, titleId, activity.getString(messageId));
	}

	/**
	 * Offers to open the location settings.
	 */
	public static void showAlertMessageNoGps(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.warning)
				.setMessage(R.string.text_location_disabled)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Starts the system location settings from the given activity. Nothing
						// here waits for or checks what the user does there.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
