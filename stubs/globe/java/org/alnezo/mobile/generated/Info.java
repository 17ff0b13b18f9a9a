package org.alnezo.mobile.generated;

// Stand-in for the globe library's layer Info: an attribution text.
public class Info
{
	private final String _text;

	public Info(String text)
	{
		_text = text;
	}
}
