/*
 * Place kinds numbered by declaration order, so NONE_PLACE_TYPE is 0 and NEIGHBOURHOOD is 11;
 * reordering the constants changes these numbers.
 */
package com.evvovio.trip.commons.model;

public enum Place_Type {
	
	NONE_PLACE_TYPE,
	CONTINENT,
	COUNTRY,
	REGION,
	CITY,
	PLACE,
	
	HOTEL,
	RESTAURANT,
	SHOPPING,
	TRANSPORT,
	PARTY,
	NEIGHBOURHOOD;
	
	public int getValue() {
		return this.ordinal();
	}
	public static Place_Type forValue(int value) {
		return Place_Type.values()[value];
	}
}
