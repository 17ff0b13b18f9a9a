/*
 * Receives the updated set of nearby places as one whole list.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Place;

import java.util.ArrayList;

public interface NearbyPlacesChangeListener {

	void onNearbyPlacesChanged(ArrayList<Place> _nearbyPlaces);

}
