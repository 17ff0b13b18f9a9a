package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.RecommendedRelatedTrips;

import org.alnezo.mobile.generated.URL;

/**
 * Both callbacks carry the search pattern of the request alongside the result or the error.
 */
public interface TripGuidesDownloadedListener {

	void onTripGuidesDownloaded(RecommendedRelatedTrips trips, String searchPattern);

	void onTripGuidesDownloadError(URL url, String errorMsg, String searchPattern);

	void dispose();

}
