package org.alnezo.mobile.generated;

import java.util.Map;

import org.bson.BsonValue;
import org.bson.RawBsonDocument;

// Stand-in for the globe library's BSON reader: decodes a BSON document with org.mongodb:bson
// into the JSON tree. Bytes that don't decode give null.
public class BSONParser
{
	public static JSONBaseObject parse(IByteBuffer buffer, boolean nullAsObject)
	{
		try
		{
			return toJSON(new RawBsonDocument(buffer.getValues()), nullAsObject);
		}
		catch (RuntimeException e)
		{
			ILogger.instance().logError("Can't parse BSON: %s", e.getMessage());
			return null;
		}
	}

	private static JSONBaseObject toJSON(BsonValue value, boolean nullAsObject)
	{
		switch (value.getBsonType())
		{
			case DOCUMENT:
				final JSONObject object = new JSONObject();
				for (Map.Entry<String, BsonValue> entry : value.asDocument().entrySet())
					object.put(entry.getKey(), toJSON(entry.getValue(), nullAsObject));
				return object;
			case ARRAY:
				final JSONArray array = new JSONArray();
				for (BsonValue item : value.asArray())
					array.add(toJSON(item, nullAsObject));
				return array;
			case STRING:
				return new JSONString(value.asString().getValue());
			case BOOLEAN:
				return new JSONBoolean(value.asBoolean().getValue());
			case INT32:
				return new JSONNumber(value.asInt32().getValue());
			case INT64:
				return new JSONNumber(value.asInt64().getValue());
			case DOUBLE:
				return new JSONNumber(value.asDouble().getValue());
			default:
				return nullAsObject ? new JSONNull() : null;
		}
	}
}
