package org.alnezo.mobile.generated;

// Stand-in for the globe library's NonOverlappingMarkTouchListener: told which mark was tapped.
public abstract class NonOverlappingMarkTouchListener
{
	public abstract boolean touchedMark(NonOverlappingMark mark, Vector2F touchPosition);

	public void dispose()
	{
	}
}
