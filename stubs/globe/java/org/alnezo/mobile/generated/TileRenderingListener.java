package org.alnezo.mobile.generated;

// Stand-in for the globe library's TileRenderingListener: only the type is used.
public interface TileRenderingListener
{
}
