package com.evvovio.trip.commons.basic;

/**
 * Told how saving a complete trip for offline use goes.
 */
public interface SavedCompleteTripListener {

	void saved();
	void onProgress(float progress);
	void onError(String error);
	void dispose();

}
