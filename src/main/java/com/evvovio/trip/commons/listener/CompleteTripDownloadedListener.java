/*
 * Callbacks for a full trip download: the parsed trip on success, or the failing URL and an error
 * message.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.CompleteTrip;

import org.alnezo.mobile.generated.URL;

public interface CompleteTripDownloadedListener {

	void onCompleteTripDownloaded(CompleteTrip completeTrip);

	void onCompleteTripDownloadError(URL url, String errorMsg);

	void dispose();

}
