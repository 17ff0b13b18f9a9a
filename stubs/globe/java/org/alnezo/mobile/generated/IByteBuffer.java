package org.alnezo.mobile.generated;

import java.nio.charset.StandardCharsets;

// Stand-in for the globe library's IByteBuffer: an immutable byte array (text is UTF-8).
public class IByteBuffer
{
	private final byte[] _values;

	public IByteBuffer(byte[] values)
	{
		_values = values;
	}

	public final byte[] getValues()
	{
		return _values;
	}

	public final int size()
	{
		return _values.length;
	}

	public final String getAsString()
	{
		return new String(_values, StandardCharsets.UTF_8);
	}

	public void dispose()
	{
	}
}
