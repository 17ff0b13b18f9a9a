/*
 * Invitation states whose integer value is the declaration-order ordinal, starting at NONE.
 */
package com.evvovio.trip.commons.model;

public enum Invitation_Status{
	NONE, SENT, ACCEPTED, REFUSED;
	
	public int getValue() { 
		return this.ordinal(); 
	}

	public static Invitation_Status forValue(int value) { 
		return values()[value]; 
	}	
}
