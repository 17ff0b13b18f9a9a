/*
 * Robolectric tests for the guide detail screen, plus static helpers that other test classes reuse
 * to reach it. tapGuide clicks a recommended-guides row by title, openGuide follows the started
 * intent and waits for day rows, tapChild clicks a day element by group and child index, and
 * pictureShown tells a downloaded picture from a resource image. The tests check day order, icons,
 * the share link, which rows open a place, the no-network and unknown-guide screens, and a memento
 * row. The tall h1200dp screen gives room to lay out every row, which the getChildAt lookups rely
 * on.
 */
package com.evvovio.trip.guide.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.commons.model.RelatedTrip;
import com.evvovio.trip.place.detail.PlaceDetailActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;

import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@Config(qualifiers = "h1200dp")
public class GuideDetailTest extends EvvovioTestCase {

	/** The recommended guides after a tap on the row with this title. */
	public static RecommendedGuidesActivity tapGuide(String title) {
		RecommendedGuidesActivity guides = Robolectric.buildActivity(RecommendedGuidesActivity.class).setup().get();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		// Waits for all five guides, because the loop below reads exactly five positions.
		idleUntil("guides", () -> list.getCount() == 5);
		for (int i = 0; i < 5; i++) {
			// Every row whose title matches is clicked; with no match nothing is clicked.
			if (((RelatedTrip) list.getItemAtPosition(i)).getTitle().equals(title)) {
				// getChildAt(i) is the row at position i only while the first visible position is
				// 0, as in a freshly laid out list.
				list.performItemClick(list.getChildAt(i), i, 0);
			}
		}
		return guides;
	}

	/** The guide opened from the recommended guides, once its days show. */
	public static GuideDetailActivity openGuide(String title) {
		GuideDetailActivity guide = next(tapGuide(title), GuideDetailActivity.class);
		ExpandableListView days = guide.findViewById(R.id.list_guide_detail);
		// Three or more laid-out rows means the days have arrived and expanded into rows.
		idleUntil("days", () -> days.getChildCount() > 2);
		return guide;
	}

	/** Taps the row of element c of day d. */
	public static void tapChild(GuideDetailActivity guide, int d, int c) {
		ExpandableListView days = guide.findViewById(R.id.list_guide_detail);
		// Turns (day, element) into a packed position and then into a flat index across headers
		// and children; in the Rome guide, day 0's header and three elements take flats 0 to 3 and
		// day 1's header is 4, so day 1 element 2 is flat 7.
		int flat = days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(d, c));
		// Child views are counted from the first visible row, so the flat position is shifted by
		// it.
		days.performItemClick(days.getChildAt(flat - days.getFirstVisiblePosition()), flat, 0);
	}

	/** Whether the row's place_image shows a downloaded picture (not the no-image logo). */
	public static boolean pictureShown(View row) {
		ImageView image = row.findViewById(R.id.place_image).findViewById(R.id.image);
		// A drawable decoded from downloaded bytes has no creating resource id (0 or less), so an
		// image loaded from resources fails even if it is a BitmapDrawable.
		return image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() <= 0;
	}

	private static int icon(View row) {
		// Resource id the place_type icon was loaded from, compared with the marker drawables.
		return shadowOf(((ImageView) row.findViewById(R.id.place_type)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guideShowsDaysInChainOrderSharesAndOpensPlaces() {
		// The activity is built by hand from the started intent, so the map button can be checked
		// after create but before the guide has loaded.
		Intent opened = shadowOf(tapGuide("Rome weekend")).getNextStartedActivity();
		ActivityController<GuideDetailActivity> loading = Robolectric.buildActivity(GuideDetailActivity.class, opened).create();
		GuideDetailActivity guide = loading.get();
		View map = guide.findViewById(R.id.button_back_to_map);
		assertFalse(map.isEnabled());
		loading.start().postCreate(null).resume().visible();
		ExpandableListView days = guide.findViewById(R.id.list_guide_detail);
		// Nine rows: day headers at 0 and 4, and seven elements, of which row 7 is the only one
		// without a picture.
		idleUntil("pictures", () -> days.getChildCount() == 9
				&& IntStream.of(1, 2, 3, 5, 6, 8).allMatch(i -> pictureShown(days.getChildAt(i))));
		// Element 1047 is listed first but ends the chain; the note row (a "note", not a memento) has no text.
		assertEquals("Day 1\nHotel Forum\nColosseo\nForo Romano\nDay 2\nPantheon\nFontana di Trevi\nTrattoria da Enzo\n",
				texts(days).replace("\n\n", "\n"));
		assertEquals(R.drawable.marker_city, icon(days.getChildAt(2)));
		assertTrue(map.isEnabled());

		guide.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share text is the guide URL, with the title dashed and id 104.
		assertEquals("http://en.guides.example/#!guide/Rome-weekend/104",
				chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

		// Flat row 7 is the note element, which starts no activity.
		tapChild(guide, 1, 2);
		assertNull(shadowOf(guide).getNextStartedActivity());
		// Day 0 element 1 is the second place row of day 1, and it opens its place detail.
		tapChild(guide, 0, 1);
		assertEquals("Colosseo", next(guide, PlaceDetailActivity.class).getActionBar().getTitle());
	}

	@Test
	public void failedLoadShowsNoNetworkThenMementoShowsItsText() {
		RecommendedGuidesActivity guides = tapGuide("Madrid in two days");
		// Stopping the stub server before the guide activity is created makes its load fail;
		// finally restarts it for the steps below.
		StubServer.stop();
		try {
			GuideDetailActivity guide = next(guides, GuideDetailActivity.class);
			TextView empty = guide.findViewById(R.id.empty_list);
			idleUntil("no network", () -> empty.getVisibility() == View.VISIBLE);
			assertEquals("No network connection", empty.getText().toString());
			// Even after a failed load the map button is enabled, while share starts nothing.
			assertTrue(guide.findViewById(R.id.button_back_to_map).isEnabled());
			guide.findViewById(R.id.btn_share).performClick();
			assertNull(shadowOf(guide).getNextStartedActivity());
		} finally {
			StubServer.start();
		}
		// The server answers an unknown guide with an error status: the same text shows.
		Intent unknown = shadowOf(tapGuide("Madrid in two days")).getNextStartedActivity().putExtra("TRIP_ID", 999);
		TextView empty = Robolectric.buildActivity(GuideDetailActivity.class, unknown).setup().get().findViewById(R.id.empty_list);
		idleUntil("no guide", () -> empty.getVisibility() == View.VISIBLE);
		ExpandableListView days = openGuide("Madrid in two days").findViewById(R.id.list_guide_detail);
		// Row 8 is the Madrid guide's last row, a memento that shows its text, unlike the note row
		// of the Rome guide.
		View memento = days.getChildAt(8);
		assertEquals("Boat ride on the Retiro lake.\n", texts(memento));
		assertEquals(R.drawable.marker_memento, icon(memento));
	}
}
