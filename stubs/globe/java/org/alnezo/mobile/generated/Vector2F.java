package org.alnezo.mobile.generated;

// Stand-in for the globe library's Vector2F: a screen position in pixels.
public class Vector2F
{
	public final float _x;
	public final float _y;

	public Vector2F(float x, float y)
	{
		_x = x;
		_y = y;
	}
}
