/*
 * Receives the full list of place recommendations whenever it changes, plus a dispose hook.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.PlaceRecommendation;

import java.util.ArrayList;

public interface RecommendedPlacesChangeListener {

	void onRecommendedPlacesChanged(ArrayList<PlaceRecommendation> _recommendedPlaces);
	
	void dispose();

}
