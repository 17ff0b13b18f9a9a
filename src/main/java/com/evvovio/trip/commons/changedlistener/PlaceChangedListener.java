/*
 * Callback contract for place changes, errors and disposal, keyed by integer place id.
 */
package com.evvovio.trip.commons.changedlistener;

public interface PlaceChangedListener {
	public void onPlaceChanged(int placeId);
	public void onError(String message);
	
	public void dispose();
}
