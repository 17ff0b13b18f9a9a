/*
 * Every factory rounds through fromSeconds to whole milliseconds: fromMinutes(0.5) gives 30000.
 */
package org.alnezo.mobile.generated;

// Stand-in for the globe library's TimeInterval: a duration kept in milliseconds.
public class TimeInterval
{
	private final long _milliseconds;

	private TimeInterval(long milliseconds)
	{
		_milliseconds = milliseconds;
	}

	public static TimeInterval zero()
	{
		return new TimeInterval(0);
	}

	public static TimeInterval fromSeconds(double seconds)
	{
		return new TimeInterval(Math.round(seconds * 1000));
	}

	public static TimeInterval fromMinutes(double minutes)
	{
		return fromSeconds(minutes * 60);
	}

	public static TimeInterval fromDays(double days)
	{
		return fromSeconds(days * 86400);
	}

	public final long milliseconds()
	{
		return _milliseconds;
	}
}
