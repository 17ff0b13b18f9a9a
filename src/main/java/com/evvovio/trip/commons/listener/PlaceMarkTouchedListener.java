/*
 * Receives the place bound to a map mark when that mark is touched.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Place;

public interface PlaceMarkTouchedListener {

	void onPlaceMarkTouched(Place place);
	
	void dispose();
	
}
