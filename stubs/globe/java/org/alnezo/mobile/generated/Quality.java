package org.alnezo.mobile.generated;

// Stand-in for the globe library's tile Quality.
public enum Quality
{
	QUALITY_HIGH
}
