package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.RecommendedRelatedTrips;

import org.alnezo.mobile.generated.URL;

/**
 * Both callbacks carry a trip id alongside the result or the error.
 */
public interface TripGuidesDownloadedListener {

	void onTripGuidesDownloaded(RecommendedRelatedTrips trips, String trip_id);

	void onTripGuidesDownloadError(URL url, String errorMsg, String trip_id);

	void dispose();

}
