package org.alnezo.mobile.generated;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the globe library's JSON object: keys keep document order. A getAs... call gives
// null (or the default) when the key is missing or holds another type.
public class JSONObject extends JSONBaseObject
{
	private final LinkedHashMap<String, JSONBaseObject> _entries = new LinkedHashMap<>();

	final void put(String key, JSONBaseObject value)
	{
		_entries.put(key, value);
	}

	final JSONBaseObject get(String key)
	{
		return _entries.get(key);
	}

	@Override
	public final JSONObject asObject()
	{
		return this;
	}

	public final ArrayList<String> keys()
	{
		return new ArrayList<>(_entries.keySet());
	}

	public final JSONObject getAsObject(String key)
	{
		final JSONBaseObject value = get(key);
		return (value == null) ? null : value.asObject();
	}

	public final JSONArray getAsArray(String key)
	{
		final JSONBaseObject value = get(key);
		return (value == null) ? null : value.asArray();
	}

	public final JSONNumber getAsNumber(String key)
	{
		final JSONBaseObject value = get(key);
		return (value instanceof JSONNumber) ? (JSONNumber) value : null;
	}

	public final double getAsNumber(String key, double defaultValue)
	{
		final JSONNumber number = getAsNumber(key);
		return (number == null) ? defaultValue : number.value();
	}

	public final JSONString getAsString(String key)
	{
		final JSONBaseObject value = get(key);
		return (value instanceof JSONString) ? (JSONString) value : null;
	}

	public final String getAsString(String key, String defaultValue)
	{
		final JSONString string = getAsString(key);
		return (string == null) ? defaultValue : string.value();
	}

	public final boolean getAsBoolean(String key, boolean defaultValue)
	{
		final JSONBaseObject value = get(key);
		return (value instanceof JSONBoolean) ? ((JSONBoolean) value).value() : defaultValue;
	}

	@Override
	public final String description()
	{
		final StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, JSONBaseObject> entry : _entries.entrySet())
		{
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(JSONString.quote(entry.getKey())).append(": ");
			sb.append((entry.getValue() == null) ? "null" : entry.getValue().description());
		}
		return sb.append("}").toString();
	}
}
