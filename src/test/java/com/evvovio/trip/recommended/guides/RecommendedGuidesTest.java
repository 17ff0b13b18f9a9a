/*
 * Checks the recommended guides screen against the server's trip list. The first load shows five
 * guides, and typing in edit_place searches again. Tapping a row opens GuideDetailActivity with
 * the trip's id, title and author in its intent. The second test runs the main looper by hand to
 * prove that an answer for an older search text is dropped once the text has changed. open waits
 * for the first load, and row and only read what the list currently shows.
 */
package com.evvovio.trip.recommended.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.commons.model.RelatedTrip;
import com.evvovio.trip.guide.detail.GuideDetailActivity;

import org.alnezo.mobile.generated.URL;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class RecommendedGuidesTest extends EvvovioTestCase {

	@Test
	public void listShowsServerTripsFiltersAndTapOpensGuide() {
		RecommendedGuidesActivity guides = open();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		// row builds the view at position 2 through the adapter and joins its texts, one per line.
		// The searching indicator must be gone once the load has finished.
		assertEquals("Paris classics\n4 days\n6 pois\nLuc Martin\n", row(list, 2));
		assertEquals(View.GONE, guides.findViewById(R.id.searching).getVisibility());

		((EditText) guides.findViewById(R.id.edit_place)).setText("madrid");
		// Setting the text starts a new search, and the wait ends once exactly two rows are
		// listed.
		idleUntil("the Madrid guides", () -> list.getCount() == 2);
		assertEquals("Madrid in two days\n2 days\n5 pois\nAna García\n", row(list, 0));
		assertEquals("Art walk in Madrid\n3 days\n6 pois\nAna García\n", row(list, 1));
		// The pattern is searched as typed: no title holds "&".
		((EditText) guides.findViewById(R.id.edit_place)).setText("&");
		idleUntil("no guide", () -> list.getCount() == 0);
		((EditText) guides.findViewById(R.id.edit_place)).setText("madrid");
		idleUntil("the Madrid guides again", () -> list.getCount() == 2);

		// Position 1 of the filtered list is the second matching guide, so the detail must carry
		// trip id 102 and that guide's title and author.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		GuideDetailActivity detail = next(guides, GuideDetailActivity.class);
		assertEquals(102, detail.getIntent().getIntExtra("TRIP_ID", 0));
		assertEquals("Art walk in Madrid", detail.getActionBar().getTitle());
		assertEquals("Ana García", detail.getIntent().getStringExtra("AUTHOR_NAME"));
		assertEquals("http://img.tripsite.example/avatars/s/anag.png", detail.getIntent().getStringExtra("AUTHOR_IMAGE_URL"));
	}

	/** The "rome" answer comes back while the text is already "paris": it must never be listed. */
	@Test
	public void onlyTheAnswerForTheCurrentTextIsShown() throws Exception {
		RecommendedGuidesActivity guides = open();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		EditText place = guides.findViewById(R.id.edit_place);
		// This is the key under which the downloader's answer for "rome" is looked up in storage.
		// It is built with a limit of 10.
		URL rome = model().getEvvovioAPI().getRelatedTripsURL("rome", 10);
		// One 20 second deadline covers both waits below.
		long end = System.currentTimeMillis() + 20000;
		place.setText("rome");
		// The downloader stores an answer just before it posts it; the main looper is not run here.
		while (model().getContext().getStorage().readBuffer(rome, true) == null) {
			assertTrue("no answer for rome", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// The text changes while the rome answer's callback is still queued, because the main
		// looper has not run since that answer was stored.
		place.setText("paris");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time, with a sleep whenever the looper is idle to let the background
		// download finish. After each task the list must not show only the rome guide.
		while (!"Paris classics".equals(only(list))) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			assertNotEquals("Rome weekend", only(list));
			assertTrue("no answer for paris", System.currentTimeMillis() < end);
		}
		// The final idle drains any remaining tasks, so a late rome callback would still be caught
		// by the assertion after it.
		looper.idle();
		assertEquals("Paris classics", only(list));
	}

	private static RecommendedGuidesActivity open() {
		RecommendedGuidesActivity guides = Robolectric.buildActivity(RecommendedGuidesActivity.class).setup().get();
		ListView list = guides.findViewById(R.id.list_recommended_guides);
		// The first load must list exactly five guides.
		idleUntil("the guides", () -> list.getCount() == 5);
		return guides;
	}

	private static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static String only(ListView list) {
		// Returns a title only when exactly one row is listed, and null for zero or several rows,
		// so equality checks with it fail until the list has settled.
		return list.getCount() == 1 ? ((RelatedTrip) list.getItemAtPosition(0)).getTitle() : null;
	}
}
