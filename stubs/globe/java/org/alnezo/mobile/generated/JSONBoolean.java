package org.alnezo.mobile.generated;

// Stand-in for the globe library's JSON boolean.
public class JSONBoolean extends JSONBaseObject
{
	private final boolean _value;

	JSONBoolean(boolean value)
	{
		_value = value;
	}

	public final boolean value()
	{
		return _value;
	}

	@Override
	public final String description()
	{
		return Boolean.toString(_value);
	}
}
