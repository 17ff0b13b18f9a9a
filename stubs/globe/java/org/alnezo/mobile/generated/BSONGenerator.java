package org.alnezo.mobile.generated;

import org.bson.BsonArray;
import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

// Stand-in for the globe library's BSON writer: encodes a JSON object tree as a BSON document
// with org.mongodb:bson (numbers keep their int, long or double type).
public class BSONGenerator
{
	public static IByteBuffer generate(JSONBaseObject json)
	{
		final BasicOutputBuffer output = new BasicOutputBuffer();
		new BsonDocumentCodec().encode(new BsonBinaryWriter(output), (BsonDocument) toBson(json.asObject()),
				EncoderContext.builder().build());
		return new IByteBuffer(output.toByteArray());
	}

	private static BsonValue toBson(JSONBaseObject value)
	{
		if (value instanceof JSONObject)
		{
			final JSONObject object = (JSONObject) value;
			final BsonDocument document = new BsonDocument();
			for (String key : object.keys())
				document.put(key, toBson(object.get(key)));
			return document;
		}
		if (value instanceof JSONArray)
		{
			final JSONArray array = (JSONArray) value;
			final BsonArray bsonArray = new BsonArray();
			for (int i = 0; i < array.size(); i++)
				bsonArray.add(toBson(array.get(i)));
			return bsonArray;
		}
		if (value instanceof JSONString)
			return new BsonString(((JSONString) value).value());
		if (value instanceof JSONBoolean)
			return BsonBoolean.valueOf(((JSONBoolean) value).value());
		if (value instanceof JSONNumber)
		{
			final Number number = ((JSONNumber) value)._value;
			if (number instanceof Integer)
				return new BsonInt32(number.intValue());
			if (number instanceof Long)
				return new BsonInt64(number.longValue());
			return new BsonDouble(number.doubleValue());
		}
		return BsonNull.VALUE;
	}
}
