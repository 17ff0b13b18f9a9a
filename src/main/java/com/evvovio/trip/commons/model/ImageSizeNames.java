package com.evvovio.trip.commons.model;

public class ImageSizeNames {
	/**
	 * Evvovio uses one-letter names and the other sources use full words. HD is "hd" for every
	 * source, and any other size falls to medium.
	 */
	public static String getName(final ImageSize size, final ImageSource source) {
		switch (size) {
		case THUMB: 
			return source == Enums.ImageSource_EVVOVIO ? "t" : "thumb";
		case SMALL: 
			return source == Enums.ImageSource_EVVOVIO ? "s" : "small";
		case LARGE: 
			return source == Enums.ImageSource_EVVOVIO ? "l" : "large";
		case HD: 
			return "hd";
		default: 
			return source == Enums.ImageSource_EVVOVIO ? "m" : "medium";
		}
	}
}
