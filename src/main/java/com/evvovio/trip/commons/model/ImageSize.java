package com.evvovio.trip.commons.model;

/**
 * Image sizes from smallest to largest; the numeric value is the ordinal, and forValue indexes
 * values().
 */
public enum ImageSize {
	THUMB, 
	SMALL, 
	MEDIUM, 
	LARGE, 
	HD;
	
	
	public int getValue() {
        return this.ordinal(); 
	}
	
	public static ImageSize forValue(int value) {
        return values()[value];
    }
}
