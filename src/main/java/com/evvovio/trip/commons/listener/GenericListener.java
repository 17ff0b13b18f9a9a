/*
 * Reports an operation's outcome as a success detail string or an error string.
 */
package com.evvovio.trip.commons.listener;

public interface GenericListener {
	
	void onSuccess( String details );
	void onError( String error );
	void dispose();
	
}
