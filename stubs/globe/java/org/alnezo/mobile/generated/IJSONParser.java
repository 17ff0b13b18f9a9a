package org.alnezo.mobile.generated;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONTokener;

// Stand-in for the globe library's JSON parser: org.json reads the text, which is then copied
// into the library's JSON tree (object keys in document order). A JSON null becomes a JSONNull
// with nullAsObject, else a Java null. Text that isn't JSON gives null.
public class IJSONParser
{
	private static final IJSONParser INSTANCE = new IJSONParser();

	public static IJSONParser instance()
	{
		return INSTANCE;
	}

	public final JSONBaseObject parse(String json)
	{
		return parse(json, false);
	}

	public final JSONBaseObject parse(IByteBuffer buffer, boolean nullAsObject)
	{
		return parse(buffer.getAsString(), nullAsObject);
	}

	public final JSONBaseObject parse(String json, boolean nullAsObject)
	{
		try
		{
			final JSONTokener tokener = new JSONTokener(json);
			final Object value = tokener.nextValue();
			// org.json reads unquoted words as strings; JSON text has none, nor anything after the value.
			if (tokener.nextClean() != 0 || (value instanceof String && !json.trim().startsWith("\"")))
				throw new JSONException("Not JSON text");
			return convert(value, nullAsObject);
		}
		catch (JSONException | RuntimeException e)
		{
			ILogger.instance().logError("Can't parse JSON: %s", e.getMessage());
			return null;
		}
	}

	// Escapes text for use inside a JSON string literal.
	public static String escapeHtmlText(String text)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	private static JSONBaseObject convert(Object value, boolean nullAsObject)
	{
		if (value instanceof org.json.JSONObject)
		{
			final org.json.JSONObject source = (org.json.JSONObject) value;
			final JSONObject object = new JSONObject();
			for (Iterator<String> keys = source.keys(); keys.hasNext();)
			{
				final String key = keys.next();
				object.put(key, convert(source.opt(key), nullAsObject));
			}
			return object;
		}
		if (value instanceof org.json.JSONArray)
		{
			final org.json.JSONArray source = (org.json.JSONArray) value;
			final JSONArray array = new JSONArray();
			for (int i = 0; i < source.length(); i++)
				array.add(convert(source.opt(i), nullAsObject));
			return array;
		}
		if (value instanceof String)
			return new JSONString((String) value);
		if (value instanceof Boolean)
			return new JSONBoolean((Boolean) value);
		if (value instanceof Number)
			return new JSONNumber((Number) value);
		return nullAsObject ? new JSONNull() : null;
	}
}
