package com.evvovio.trip.commons.model;

public enum ImageSource {
	FLICKR, 
	WIKIMEDIA, 
	EVVOVIO;
	
	public int getValue() {
		return this.ordinal(); 
	}
	
	/**
	 * Image.parse uses forValue(0) as its fallback, so FLICKR must stay first.
	 */
	public static ImageSource forValue(int value) {
        return values()[value];
    }
}
