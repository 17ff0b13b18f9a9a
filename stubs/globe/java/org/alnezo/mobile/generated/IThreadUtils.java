package org.alnezo.mobile.generated;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Stand-in for the globe library's thread utils: runs tasks on background (daemon) threads.
public class IThreadUtils
{
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		final Thread thread = new Thread(runnable, "globe-background");
		thread.setDaemon(true);
		return thread;
	});

	private final G3MContext _context;

	IThreadUtils(G3MContext context)
	{
		_context = context;
	}

	public final void invokeInBackground(GTask task, boolean autoDelete)
	{
		EXECUTOR.execute(() -> task.run(_context));
	}
}
