package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's JSON array.
public class JSONArray extends JSONBaseObject
{
	private final ArrayList<JSONBaseObject> _values = new ArrayList<>();

	final void add(JSONBaseObject value)
	{
		_values.add(value);
	}

	@Override
	public final JSONArray asArray()
	{
		return this;
	}

	public final int size()
	{
		return _values.size();
	}

	public final JSONBaseObject get(int i)
	{
		return _values.get(i);
	}

	public final JSONObject getAsObject(int i)
	{
		final JSONBaseObject value = get(i);
		return (value == null) ? null : value.asObject();
	}

	public final JSONNumber getAsNumber(int i)
	{
		final JSONBaseObject value = get(i);
		return (value instanceof JSONNumber) ? (JSONNumber) value : null;
	}

	public final double getAsNumber(int i, double defaultValue)
	{
		final JSONNumber number = getAsNumber(i);
		return (number == null) ? defaultValue : number.value();
	}

	public final String getAsString(int i, String defaultValue)
	{
		final JSONBaseObject value = get(i);
		return (value instanceof JSONString) ? ((JSONString) value).value() : defaultValue;
	}

	@Override
	public final String description()
	{
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < _values.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append((_values.get(i) == null) ? "null" : _values.get(i).description());
		}
		return sb.append("]").toString();
	}
}
