package org.alnezo.mobile.generated;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

// Stand-in for the globe library's logger: writes to android.util.Log. A message is formatted
// only when arguments are given (C's %i read as %d); a message that can't be formatted is logged
// as is, so a '%' in it never throws.
public class ILogger
{
	private static final ILogger INSTANCE = new ILogger();
	private static final String TAG = "Globe";

	public static ILogger instance()
	{
		return INSTANCE;
	}

	public final void logInfo(String format, Object... args)
	{
		Log.i(TAG, format(format, args));
	}

	public final void logWarning(String format, Object... args)
	{
		Log.w(TAG, format(format, args));
	}

	public final void logError(String format, Object... args)
	{
		Log.e(TAG, format(format, args));
	}

	private static String format(String format, Object[] args)
	{
		if (format == null || args == null || args.length == 0)
			return String.valueOf(format);
		try
		{
			return String.format(Locale.US, format.replace("%i", "%d"), args);
		}
		catch (RuntimeException e)
		{
			return format + " " + Arrays.toString(args);
		}
	}
}
