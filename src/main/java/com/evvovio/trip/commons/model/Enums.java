/*
 * Exposes each ImageSize and ImageSource constant as a static field, so code such as Image and
 * ImageSizeNames refers to them as Enums.ImageSource_FLICKR and similar.
 */
package com.evvovio.trip.commons.model;

public class Enums {
	public static final ImageSize ImageSize_THUMB 	= ImageSize.THUMB;
	public static final ImageSize ImageSize_SMALL 	= ImageSize.SMALL;
	public static final ImageSize ImageSize_MEDIUM 	= ImageSize.MEDIUM;
	public static final ImageSize ImageSize_LARGE 	= ImageSize.LARGE;
	public static final ImageSize ImageSize_HD 		= ImageSize.HD;
	
	public static final ImageSource ImageSource_FLICKR 		= ImageSource.FLICKR;
	public static final ImageSource ImageSource_WIKIMEDIA 	= ImageSource.WIKIMEDIA;
	public static final ImageSource ImageSource_EVVOVIO 	= ImageSource.EVVOVIO;
}
