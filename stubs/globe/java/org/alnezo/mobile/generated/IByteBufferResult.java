package org.alnezo.mobile.generated;

// Stand-in for the globe library's storage read result: the buffer (null when absent) and
// whether the stored copy has expired.
public class IByteBufferResult
{
	private final IByteBuffer _buffer;
	private final boolean _expired;

	public IByteBufferResult(IByteBuffer buffer, boolean expired)
	{
		_buffer = buffer;
		_expired = expired;
	}

	public final IByteBuffer getBuffer()
	{
		return _buffer;
	}

	public final boolean isExpired()
	{
		return _expired;
	}
}
