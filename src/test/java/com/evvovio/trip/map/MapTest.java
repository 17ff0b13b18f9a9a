/*
 * Robolectric test that opens the map from a guide after a GPS fix and checks the camera, the
 * marks and the place panel. The map widget reports its camera in its content description, which
 * the test reads before and after a round trip through a place. Taps go straight to the widget,
 * and each one fills the shared place panel, whose click then opens the place detail.
 */
package com.evvovio.trip.map;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.guide.detail.GuideDetailTest;
import com.evvovio.trip.place.detail.PlaceDetailActivity;
import com.evvovio.trip.place.detail.PlaceDetailTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MapTest extends EvvovioTestCase {

	private static View widget(MapActivity map) {
		// The map widget is the first child of its holder.
		return ((ViewGroup) map.findViewById(R.id.g3mWidgetHolder)).getChildAt(0);
	}

	@Test
	public void mapShowsTripPlacesAndOpensTheTappedOne() {
		PlaceDetailTest.locate(40.4168, -3.7038);
		GuideDetailActivity guide = GuideDetailTest.openGuide("Madrid in two days");
		guide.findViewById(R.id.button_back_to_map).performClick();
		MapActivity map = next(guide, MapActivity.class);
		assertEquals("Madrid in two days", map.getActionBar().getTitle());
		// Only the leading camera latitude and longitude are checked; the text after them is left
		// free.
		assertTrue(widget(map).getContentDescription().toString().startsWith("camera 40.415900 -3.699400 "));
		View panel = map.findViewById(R.id.place_detail);
		assertEquals(View.GONE, panel.getVisibility());

		// Marks in a 3-column grid of 96 px cells: the trip's places, then the position mark (no place).
		TextView name = map.findViewById(R.id.place_name);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			// Tap centres of a 3-column grid of 96 px cells: index i goes to column i % 3 and row
			// i / 3, so i = 4 taps at (144, 144).
			widget(map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, i % 3 * 96 + 48, i / 3 * 96 + 48, 0));
			names.add(name.getText().toString());
		}
		// The last two taps hit no place, so the panel keeps the last place's name.
		assertEquals(List.of("Plaza Mayor", "Palacio Real", "Mercado de San Miguel", "Museo del Prado", "Parque del Retiro",
				"Parque del Retiro", "Parque del Retiro"), names);
		assertEquals(View.VISIBLE, panel.getVisibility());
		idleUntil("panel picture", () -> GuideDetailTest.pictureShown(panel));

		panel.performClick();
		PlaceDetailActivity place = next(map, PlaceDetailActivity.class);
		assertEquals("Parque del Retiro", place.getActionBar().getTitle());
		place.findViewById(R.id.button_back_to_map).performClick();
		// Back to map from a place opens a map whose camera is on other coordinates than the
		// guide's start.
		assertEquals("camera 40.415300 -3.684500 1000.0", widget(next(place, MapActivity.class)).getContentDescription());

		map.findViewById(R.id.button_back_to_trip).performClick();
		// Back to trip finishes the map.
		assertTrue(map.isFinishing());
	}
}
