package org.alnezo.mobile.generated;

// Stand-in for the globe library's JSON value base class.
public abstract class JSONBaseObject
{
	public JSONObject asObject()
	{
		return null;
	}

	public JSONArray asArray()
	{
		return null;
	}

	public JSONNull asNull()
	{
		return null;
	}

	public abstract String description();

	public void dispose()
	{
	}
}
