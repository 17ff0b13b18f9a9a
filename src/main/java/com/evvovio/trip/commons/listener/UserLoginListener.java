/*
 * Notified with the user involved when a login or logout happens.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.User;

public interface UserLoginListener {
	
	void onUserLogin(User user);
	
	void onUserLogout(User user);
	
	void dispose();
	
}
