package org.alnezo.mobile.generated;

// Stand-in for the globe library's ElevationDataProvider: only the type is used.
public interface ElevationDataProvider
{
}
