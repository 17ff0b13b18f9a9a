package org.alnezo.mobile.generated;

// Stand-in for the globe library's URL: a plain path string; an empty path is the null URL.
public class URL
{
	public final String _path;

	public URL()
	{
		this("");
	}

	public URL(String path)
	{
		_path = (path == null) ? "" : path;
	}

	public URL(URL that)
	{
		this(that._path);
	}

	public static URL nullURL()
	{
		return new URL();
	}

	public final String getPath()
	{
		return _path;
	}

	public final boolean isNull()
	{
		return _path.isEmpty();
	}

	public final String description()
	{
		return "URL(" + _path + ")";
	}
}
