/*
 * Drives the model's location handling through Robolectric's location manager. Fixes are simulated
 * one at a time, and the test checks the current position, the nearby-place and recommended-place
 * listeners, and the distance on the place detail screen. With the location service off, a
 * screen's alert must offer the system location settings.
 */
package com.evvovio.trip.commons.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.commons.listener.RecommendedPlacesChangeListener;
import com.evvovio.trip.place.detail.PlaceDetailActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends EvvovioTestCase {

	/** Plaza Mayor, place 102; 0.0009 degrees of latitude is 100.2 m on the model's sphere. */
	private static final double LAT = 40.4155, LON = -3.7074;

	/** Job 13: the first fix is stored, a move under 100 m is dropped, one of 100 m or more loads nearby places and recommendations. */
	@Test
	public void aMoveOf100MetresLoadsNearbyPlacesAndRecommendations() {
		EvvovioModel model = model();
		// Each listener stores a copy of the list it is handed, so later changes by the model
		// cannot alter what was heard.
		ArrayList<ArrayList<Place>> nearby = new ArrayList<>();
		ArrayList<ArrayList<PlaceRecommendation>> recommended = new ArrayList<>();
		model.addNearbyPlaceListener(places -> nearby.add(new ArrayList<>(places)));
		model.addRecommendedPlacesListener(new RecommendedPlacesChangeListener() {
			@Override
			public void onRecommendedPlacesChanged(ArrayList<PlaceRecommendation> places) {
				recommended.add(new ArrayList<>(places));
			}

			@Override
			public void dispose() {
			}
		});
		// No fix has arrived yet, so there is no current position.
		assertNull(model.getCurrentPosition());
		fix(LAT, LON);
		assertEquals(LAT, model.getCurrentPosition()._latitude._degrees, 1e-9);
		// 0.00088 degrees is about 98 m at the scale noted above, under 100 m, so the stored
		// position stays at the first fix.
		fix(LAT + 0.00088, LON);
		assertEquals(LAT, model.getCurrentPosition()._latitude._degrees, 1e-9);
		// 0.0009 degrees is 100.2 m, at or above the threshold, so this fix replaces the stored
		// one.
		fix(LAT + 0.0009, LON);
		assertEquals(LAT + 0.0009, model.getCurrentPosition()._latitude._degrees, 1e-9);

		// The nearby and recommendation answers come from the downloader's threads, so the looper
		// runs until both listeners have heard something.
		idleUntil("nearby and recommendations", () -> !nearby.isEmpty() && !recommended.isEmpty());
		// Exactly one nearby update is expected, from the 100 m move.
		assertEquals(1, nearby.size());
		assertEquals(102, nearby.get(0).get(0).getId());
		assertEquals(model.getNearbyPlaces().size(), nearby.get(0).size());
		ArrayList<Integer> ids = new ArrayList<>();
		for (PlaceRecommendation r : model.getRecommendedPlaces()) {
			ids.add(r.getPlace().getId());
		}
		// The id list is the failure message, so a wrong result shows which places were
		// recommended.
		assertTrue(ids.toString(), ids.contains(102) && ids.contains(100) && !ids.contains(105) && !ids.contains(201));

		model.setSelectedPlace(nearby.get(0).get(0));
		// created only: the share menu's ShareActionProvider is not supported on Robolectric
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class).create().get();
		// The current position is 0.0009 degrees north of place 102, 100.2 m away, which the
		// screen shows as 100 m.
		assertEquals("100 m", ((TextView) detail.findViewById(R.id.distance)).getText().toString());
	}

	/** Job 13: without a location service a screen offers the location settings. */
	@Test
	public void withLocationOffAScreenOffersTheSettings() {
		// Turns the simulated location service off before any screen checks it.
		locationManager().setLocationEnabled(false);
		assertFalse(model().getLocationManager().serviceIsEneabled());
		RecommendedGuidesActivity guides = Robolectric.buildActivity(RecommendedGuidesActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guides.getString(R.string.text_location_disabled), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is already true, so this runs the looper exactly once to finish the
		// click's work.
		idleUntil("click", () -> true);
		// The positive button starts, from the guides activity, an intent with the location
		// settings action.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(guides).getNextStartedActivity().getAction());
	}

	private static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		locationManager().simulateLocation(location);
		// A single idle pass lets the simulated fix reach the model before the caller reads the
		// position.
		idleUntil("fix", () -> true);
	}

	private static ShadowLocationManager locationManager() {
		// The shadow of the application's own location service.
		return shadowOf((LocationManager) EvvovioApplication.instance().getSystemService(Context.LOCATION_SERVICE));
	}
}
