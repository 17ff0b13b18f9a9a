package org.alnezo.mobile.generated;

// Stand-in for the globe library's factory; the Android builder installs the instance
// (specific.Factory_Android) when it creates a widget.
public abstract class IFactory
{
	private static IFactory _instance;

	public static IFactory instance()
	{
		return _instance;
	}

	public static void setInstance(IFactory factory)
	{
		_instance = factory;
	}

	public abstract ILocationManager createLocationManager();

	public abstract IWebSocket createWebSocket(URL url, IWebSocketListener listener, boolean autodeleteListener,
			boolean autodeleteWebSocket);
}
