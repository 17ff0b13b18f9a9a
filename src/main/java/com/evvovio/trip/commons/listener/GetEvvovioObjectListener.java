package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.EvvovioObject;

/**
 * Receives a fetched EvvovioObject, or an error message instead.
 */
public interface GetEvvovioObjectListener {

	void onGetEvvovioObject(EvvovioObject object);
	void onGetEvvovioObjectError( String error );

	
	void dispose();
	
}
