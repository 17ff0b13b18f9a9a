package org.alnezo.mobile.generated;

// Stand-in for the globe library's IStringBuilder over java.lang.StringBuilder.
public class IStringBuilder
{
	private final StringBuilder _builder = new StringBuilder();

	public static IStringBuilder newStringBuilder()
	{
		return new IStringBuilder();
	}

	public final void addString(String s)
	{
		_builder.append(s);
	}

	public final void addInt(int i)
	{
		_builder.append(i);
	}

	public final void addDouble(double d)
	{
		_builder.append(d);
	}

	public final void addBool(boolean b)
	{
		_builder.append(b);
	}

	public final String getString()
	{
		return _builder.toString();
	}

	public void dispose()
	{
	}
}
