package org.alnezo.mobile.generated;

// Stand-in for the globe library's MarkTouchListener: only the type is used.
public interface MarkTouchListener
{
}
