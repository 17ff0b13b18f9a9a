/*
 * Runs the comment posting flow of the place detail screen against the API server. openPlace logs
 * a user in through the model and walks from the recommended guides list through a guide's day
 * list to a place detail. post then fills and confirms the SUBMIT_COMMENT dialog. The test waits
 * on the title of the latest alert dialog, then reads the place's publications with a direct API
 * call to check the stored text. A second post, sent after the user's token is replaced, must fail
 * with a session error. openPlace, dialog, latestTitle and server are package visible because
 * PostPhotoTest reuses them.
 */
package com.evvovio.trip.place.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.alnezo.mobile.generated.TimeInterval;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostCommentTest extends EvvovioTestCase {

	@Test
	public void postedCommentIsListedByTheServer() throws Exception {
		PlaceDetailActivity place = openPlace();
		// The text holds accented letters, an inverted question mark and a percent sign, so the
		// check covers how they are encoded both in the upload and in the read back.
		String text = "Café con leche, ¿qué tal? 100% rico";
		post(place, text);
		// Only the alert's title is polled, and it is compared with the app's own string resource,
		// so the upload is judged by what the user is shown.
		idleUntil("uploaded alert", () -> latestTitle().equals(place.getString(R.string.comment_has_been_uploaded)));
		// The comments come back as an object keyed by id, not as an array, so the loop walks
		// every key.
		JSONObject comments = server("place.get.publications&place_id=102").getJSONObject("header").getJSONObject("comments");
		String found = null;
		for (Iterator<String> k = comments.keys(); k.hasNext();) {
			JSONObject c = comments.getJSONObject(k.next());
			// optInt gives 0 for an entry with no author_user_id, so such entries never match.
			// found keeps the last match and stays null when none matches, which fails the
			// assertion.
			if (c.optInt("author_user_id") == 1) found = c.getString("text");
		}
		// The server returns the text wrapped in a paragraph tag, so the expected value adds one.
		assertEquals("<p>" + text + "</p>", found);

		// Replacing the token in the model's current user makes the next request carry a value the
		// server rejects, without any logout.
		model().getUserCurrent().getUser().setToken("expired");
		post(place, "Again");
		idleUntil("not uploaded alert", () -> latestTitle().equals(place.getString(R.string.comment_has_not_been_uploaded)));
		assertEquals("Invalid or expired session, please log in again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Returns as soon as the positive button is clicked, before the upload answers, so callers
	 * must wait on the alert themselves.
	 */
	private static void post(PlaceDetailActivity place, String text) {
		place.findViewById(R.id.button_post_comment).performClick();
		AlertDialog dialog = dialog(place, "SUBMIT_COMMENT");
		((EditText) dialog.findViewById(R.id.edit_comment)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Logs Ana in through the model's login path, then opens the first recommended guide's first place (102). */
	static PlaceDetailActivity openPlace() {
		EvvovioModel m = model();
		// The login request goes straight through the model's downloader with a
		// UserLoginDownloadListener, so no login screen is involved. The wait below ends once the
		// model has a current user.
		m.getContext().getDownloader().requestBuffer(m.getEvvovioAPI().getUserLoginURL("ana@mail.example", "ana123"),
				10000L, TimeInterval.zero(), false, new UserLoginDownloadListener(m), false);
		idleUntil("login", () -> m.getUserCurrent() != null);
		RecommendedGuidesActivity guides = Robolectric.buildActivity(RecommendedGuidesActivity.class).setup().get();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		idleUntil("guides", () -> list.getCount() > 0);
		// Taps position 0 with no view and id 0, which is the first recommended guide.
		list.performItemClick(null, 0, 0);
		GuideDetailActivity guide = next(guides, GuideDetailActivity.class);
		ExpandableListView days = guide.findViewById(R.id.list_guide_detail);
		// Position 1 is tapped next, so the adapter must be set and at least two rows must be
		// counted. The title check afterwards pins the place reached.
		idleUntil("days", () -> days.getExpandableListAdapter() != null && days.getCount() > 1);
		days.performItemClick(null, 1, 0);
		PlaceDetailActivity place = next(guide, PlaceDetailActivity.class);
		assertEquals("Plaza Mayor", place.getActionBar().getTitle());
		return place;
	}

	/** The AlertDialog of the dialog fragment the activity shows under the tag. */
	static AlertDialog dialog(PlaceDetailActivity place, String tag) {
		// A dialog fragment shown from a click is committed on a later main looper turn, so the
		// looper is idled first, or findFragmentByTag could still return null.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) place.getFragmentManager().findFragmentByTag(tag);
		// A missing fragment and a hidden dialog both fail here with the tag in the message,
		// instead of failing later with a cast error or a null pointer.
		assertTrue(tag + " shown", fragment != null && fragment.getDialog().isShowing());
		return (AlertDialog) fragment.getDialog();
	}

	static String latestTitle() {
		// With no alert shown yet this gives an empty string, so the polling conditions can call
		// equals without a null check. A shown alert with no title gives the string "null" through
		// String.valueOf.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
	}

	/** The result of a direct API call: the app caches its own reads for 90 minutes. */
	static JSONObject server(String query) throws Exception {
		// The query is appended after the method parameter, so a caller passes the method name
		// followed by its own parameters joined with "&", as in "place.get.pictures&place_id=102".
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(
				"http://en.tripsite.example/services/api/rest/json/?api_key=k&method=" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The body is decoded as UTF-8 and only its "result" object is returned. getJSONObject
			// throws when the reply has no such key.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
		}
	}
}
