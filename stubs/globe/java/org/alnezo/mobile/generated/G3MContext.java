package org.alnezo.mobile.generated;

// Stand-in for the globe library's context: the services a widget shares with its users.
public class G3MContext
{
	private final IFactory _factory;
	private final Planet _planet;
	private final IStorage _storage;
	private final IDownloader _downloader;
	private final IThreadUtils _threadUtils;

	public G3MContext(IFactory factory, Planet planet, IStorage storage, IDownloader downloader)
	{
		_factory = factory;
		_planet = planet;
		_storage = storage;
		_downloader = downloader;
		// Builds its own thread utils; the library's context receives them as an argument.
		_threadUtils = new IThreadUtils(this);
	}

	public final IFactory getFactory()
	{
		return _factory;
	}

	public final Planet getPlanet()
	{
		return _planet;
	}

	public final IStorage getStorage()
	{
		return _storage;
	}

	public final IDownloader getDownloader()
	{
		return _downloader;
	}

	public final IThreadUtils getThreadUtils()
	{
		return _threadUtils;
	}
}
