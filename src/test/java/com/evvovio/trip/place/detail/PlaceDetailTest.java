/*
 * Robolectric tests for the place detail screen, opened from the days of one guide. With no
 * position known, the first test checks the title, the unknown distance, the hidden posting
 * buttons, the expandable description, the photo carousel, the order and look of user and linked
 * publications, the share text, and the alert shown when directions are asked for. The second test
 * first feeds a GPS fix and registers a maps activity. It then checks the distance, a review row,
 * the publications stored for offline use, and the directions link built from both positions.
 * locate is shared with the map tests.
 */
package com.evvovio.trip.place.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.commons.model.EvvovioObject;
import com.evvovio.trip.commons.model.Publication;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.guide.detail.GuideDetailTest;
import com.evvovio.trip.map.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.URL;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Config(qualifiers = "h1200dp")
public class PlaceDetailTest extends EvvovioTestCase {

	/** A location fix, as the GPS gives it. */
	public static void locate(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// The fix goes through the shadow location manager, and the wait ensures the model has
		// taken it before any screen reads it.
		shadowOf((LocationManager) EvvovioApplication.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idleUntil("position", () -> model().getCurrentPosition() != null);
	}

	private static PlaceDetailActivity openPlace(int day, int child) {
		GuideDetailActivity guide = GuideDetailTest.openGuide("Art walk in Madrid");
		GuideDetailTest.tapChild(guide, day, child);
		PlaceDetailActivity place = next(guide, PlaceDetailActivity.class);
		ListView list = place.findViewById(R.id.comment_list);
		// Rows 1 and 2 hold the first two publications read by the tests, so both must be laid
		// out.
		idleUntil("publications", () -> list.getChildCount() > 2);
		return place;
	}

	private static String text(View view, int id) {
		// Trimmed, so whitespace around the shown text doesn't count.
		return ((TextView) view.findViewById(id)).getText().toString().trim();
	}

	private static int shown(View view, int id) {
		return view.findViewById(id).getVisibility();
	}

	@Test
	public void placeShowsDescriptionPhotosAndPublicationsUserFirst() {
		PlaceDetailActivity place = openPlace(0, 1);
		View root = place.findViewById(android.R.id.content);
		assertEquals("Museo del Prado", place.getActionBar().getTitle());
		// Without a fix the distance reads undefined.
		assertEquals("undefined", text(root, R.id.distance));
		assertEquals(View.GONE, shown(root, R.id.button_post_comment));
		assertEquals(View.GONE, shown(root, R.id.button_post_picture));
		TextView description = root.findViewById(R.id.description);
		assertEquals("Spain's main national art museum. Velázquez, Goya and El Greco in one building. Free entry the last two hours of the day.",
				description.getText().toString());
		// The description is held to four lines until read more lifts the limit.
		assertEquals(4, description.getMaxLines());
		root.findViewById(R.id.button_read_more).performClick();
		assertEquals(Integer.MAX_VALUE, description.getMaxLines());
		ViewGroup carousel = root.findViewById(R.id.photos_place_carousel);
		idleUntil("photos", () -> carousel.getChildCount() == 2);

		ListView list = place.findViewById(R.id.comment_list);
		View user = list.getChildAt(1), wiki = list.getChildAt(2);
		assertEquals("Luc Martin", text(user, R.id.publication_author));
		assertEquals("Go early and start with Las Meninas.", text(user, R.id.publication_content));
		assertEquals(View.GONE, shown(user, R.id.logo));
		assertEquals(View.VISIBLE, shown(wiki, R.id.logo));
		assertEquals(View.GONE, shown(wiki, R.id.publication_author));
		assertEquals(View.GONE, shown(wiki, R.id.copyright));
		assertEquals("Museo del Prado\nDiego Velázquez\n", texts(wiki.findViewById(R.id.link_container)));
		((ViewGroup) wiki.findViewById(R.id.link_container)).getChildAt(0).performClick();
		Intent browser = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://en.wikipedia.example/wiki/Museo_del_Prado", browser.getDataString());

		user.findViewById(R.id.button_read_more).performClick();
		// Rows expand one by one: after the first row's read more, the second row still offers it.
		idleUntil("expanded row", () -> shown(list.getChildAt(1), R.id.button_read_more) == View.GONE);
		assertEquals(View.VISIBLE, shown(list.getChildAt(2), R.id.button_read_more));

		// The action bar's ShareActionProvider keeps its intent in the (hidden) chooser model of its history file.
		Object chooser = ReflectionHelpers.callStaticMethod(place.getClassLoader(), "android.widget.ActivityChooserModel", "get",
				ClassParameter.from(Context.class, place), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		Intent share = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
		assertEquals("http://en.tripguide.example/#!place/101", share.getStringExtra(Intent.EXTRA_TEXT));

		place.findViewById(R.id.button_how_to_get).performClick();
		// With no fix, asking for directions shows an alert instead of starting an activity.
		assertEquals("Your position is not known yet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		place.findViewById(R.id.button_back_to_map).performClick();
		next(place, MapActivity.class);

		// A Wikipedia row recycled for a user publication shows the author's avatar again.
		View recycled = list.getAdapter().getView(1, wiki, list);
		assertEquals(View.VISIBLE, shown(recycled, R.id.user_avatar));
	}

	@Test
	public void withPositionShowsDistanceHowToGetAndReviews() {
		locate(40.4168, -3.7038);
		// Registers an activity that accepts http VIEW intents, so the directions link has a
		// target that resolves.
		ComponentName maps = new ComponentName("maps.app", "maps.app.Main");
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		shadowOf(EvvovioApplication.instance().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(EvvovioApplication.instance().getPackageManager()).addIntentFilterForActivity(maps, view);

		PlaceDetailActivity place = openPlace(0, 2);
		// The fix and the place (40.4125, -3.709) differ by 0.0043° of latitude and 0.0052° of
		// longitude, about 478 m and 441 m, giving roughly 650 m.
		assertEquals("651 m", text(place.findViewById(android.R.id.content), R.id.distance));
		ListView list = place.findViewById(R.id.comment_list);
		View user = list.getChildAt(1), review = list.getChildAt(2);
		assertEquals("Giulia Rossi", text(user, R.id.publication_author));
		assertEquals("TravelReviews", text(review, R.id.publication_author));
		assertEquals(View.VISIBLE, shown(review, R.id.logo));
		assertEquals(View.VISIBLE, shown(review, R.id.copyright));
		assertEquals(View.GONE, shown(review, R.id.user_avatar));
		// The publications saved for offline use keep their authors.
		JSONArray saved = EvvovioObject.readById(model().getContext(), new URL("place_comments://106")).asObject().getAsArray("comments");
		List<String> authors = new ArrayList<>();
		for (int i = 0; i < saved.size(); i++) {
			authors.add(Publication.parse(saved.getAsObject(i)).getAuthor());
		}
		// The stored order differs from the shown one, where the user's publication comes first.
		assertEquals(List.of("TravelReviews", "Giulia Rossi"), authors);
		place.findViewById(R.id.button_how_to_get).performClick();
		// The directions link starts at the fix, with six decimals and a label, and ends at the
		// place.
		assertEquals("http://maps.google.com/maps?saddr=40.416800,-3.703800(You are here)&daddr=40.412500,-3.709000 (Casa Lucio)",
				shadowOf(place).getNextStartedActivity().getDataString());
	}
}
