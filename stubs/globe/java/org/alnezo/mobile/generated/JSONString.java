package org.alnezo.mobile.generated;

// Stand-in for the globe library's JSON string.
public class JSONString extends JSONBaseObject
{
	private final String _value;

	JSONString(String value)
	{
		_value = value;
	}

	public final String value()
	{
		return _value;
	}

	@Override
	public final String description()
	{
		return quote(_value);
	}

	static String quote(String s)
	{
		return "\"" + IJSONParser.escapeHtmlText(s) + "\"";
	}
}
