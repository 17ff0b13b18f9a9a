package org.alnezo.mobile.generated;

// Stand-in for the globe library's storage (see specific.SQLiteStorage_Android): buffers kept
// by URL until they expire; an expired buffer is read only with readExpired.
public abstract class IStorage
{
	public abstract void saveBuffer(URL id, IByteBuffer buffer, TimeInterval timeToExpires, boolean saveInBackground);

	public abstract IByteBufferResult readBuffer(URL id, boolean readExpired);
}
