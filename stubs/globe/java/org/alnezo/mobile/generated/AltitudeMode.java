package org.alnezo.mobile.generated;

// Stand-in for the globe library's AltitudeMode.
public enum AltitudeMode
{
	RELATIVE_TO_GROUND
}
