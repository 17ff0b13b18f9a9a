package com.evvovio.trip.commons.model;

/**
 * The places an image can come from; each one's number is its ordinal position.
 */
public enum ImageSource {
	FLICKR, 
	WIKIMEDIA, 
	EVVOVIO;
	
	public int getValue() {
		return this.ordinal(); 
	}
	
	public static ImageSource forValue(int value) {
        return values()[value];
    }
}
