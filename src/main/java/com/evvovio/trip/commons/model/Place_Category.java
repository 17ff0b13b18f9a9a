/*
 * Place categories numbered by declaration order: ONE is 0 and FIVE is 4.
 */
package com.evvovio.trip.commons.model;

public enum Place_Category {
	ONE,
	TWO,
	THREE,
	FOUR,
	FIVE;
	
	public int getValue() {
		return this.ordinal();
	}
	public static Place_Category forValue(int value) {
		return Place_Category.values()[value];
	}
}
