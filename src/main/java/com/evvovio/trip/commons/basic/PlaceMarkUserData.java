package com.evvovio.trip.commons.basic;

import com.evvovio.trip.commons.model.Place;

import org.alnezo.mobile.generated.MarkUserData;

/**
 * The Place that a map Mark carries.
 */
public class PlaceMarkUserData extends MarkUserData {

	private final Place _place;

	public PlaceMarkUserData(Place place) {
		_place = place;
	}
}
