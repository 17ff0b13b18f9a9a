package org.alnezo.mobile.generated;

// Stand-in for the globe library's IMathUtils.
public class IMathUtils
{
	private static final IMathUtils INSTANCE = new IMathUtils();

	public static IMathUtils instance()
	{
		return INSTANCE;
	}

	public final int round(float f)
	{
		return Math.round(f);
	}
}
