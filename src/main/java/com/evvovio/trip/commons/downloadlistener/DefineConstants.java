/*
 * Holds numeric constants: two count limits, a small comparison threshold, and pi and half pi.
 */
package com.evvovio.trip.commons.downloadlistener;

final class DefineConstants {
	public static final int MAX_N_TEXTURES = 4;
	public static final int N_GLFEATURES_GROUPS = 4;
	  
	public static final double THRESHOLD = 0.00001;
	public static final double PI = 3.1415926535897932384626433832795028;
	public static final double HALF_PI = 1.57079632679489661923;
}
