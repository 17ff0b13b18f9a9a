// Stand-in for the rating prompt library (not served here): counts launches and the first launch's
// date, and once both thresholds are met shows a plain rate / later / no-thanks dialog.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

	private static final String PREFS = "apprater";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * After "later" the prompt waits daysForRemind days and launchesForRemind launches more.
	 */
	public static void app_launched(final Context context, int daysUntilPrompt, int launchesUntilPrompt,
			int daysForRemind, int launchesForRemind) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dont_show_again", false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long launches = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_first_launch", now);
		long remindAt = prefs.getLong("date_reminder_pressed", 0);
		prefs.edit().putLong("launch_count", launches).putLong("date_first_launch", firstLaunch).apply();

		boolean due = remindAt == 0
				? launches >= launchesUntilPrompt && now >= firstLaunch + daysUntilPrompt * DAY_MILLIS
				: launches >= launchesForRemind && now >= remindAt + daysForRemind * DAY_MILLIS;
		if (!due) {
			return;
		}
		// Dialog text is fixed English here; the AppRater library reads it from its own string
		// resources.
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dont_show_again", true).apply();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong("date_reminder_pressed", System.currentTimeMillis())
								.putLong("launch_count", 0).apply();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dont_show_again", true).apply();
					}
				})
				.show();
	}
}
