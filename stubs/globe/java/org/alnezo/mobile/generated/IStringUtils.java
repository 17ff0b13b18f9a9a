package org.alnezo.mobile.generated;

// Stand-in for the globe library's IStringUtils.
public class IStringUtils
{
	private static final IStringUtils INSTANCE = new IStringUtils();

	public static IStringUtils instance()
	{
		return INSTANCE;
	}

	// NaN for text that is not a number.
	public final double parseDouble(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	public final String toString(int i)
	{
		return Integer.toString(i);
	}

	public final String replaceSubstring(String s, String search, String replacement)
	{
		return s.replace(search, replacement);
	}

	public final boolean beginsWith(String s, String prefix)
	{
		return s.startsWith(prefix);
	}
}
