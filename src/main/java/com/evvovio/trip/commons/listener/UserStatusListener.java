/*
 * Reports whether a user is logged in, with a reason when not.
 */
package com.evvovio.trip.commons.listener;

public interface UserStatusListener {

	void onUserLogged();
	void onUserNoLogged(String reason);
	void dispose();
	
}
