/*
 * Delivers the loaded place of a trip element, or an error message instead.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Place;

public interface PlaceOfTripElementLoadedListener {

	void onError(String message);
	
	void onPlaceOfTripElementLoaded(Place place);
	
	void dispose();
	
}
