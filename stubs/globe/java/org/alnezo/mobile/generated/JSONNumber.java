package org.alnezo.mobile.generated;

// Stand-in for the globe library's JSON number; keeps the parsed Integer, Long or Double.
public class JSONNumber extends JSONBaseObject
{
	final Number _value;

	JSONNumber(Number value)
	{
		_value = value;
	}

	public final double value()
	{
		return _value.doubleValue();
	}

	@Override
	public final String description()
	{
		return _value.toString();
	}
}
