package org.alnezo.mobile.generated;

// Stand-in for the globe library's JSON null (made only when a parse asks for nulls as objects).
public class JSONNull extends JSONBaseObject
{
	@Override
	public final JSONNull asNull()
	{
		return this;
	}

	@Override
	public final String description()
	{
		return "null";
	}
}
