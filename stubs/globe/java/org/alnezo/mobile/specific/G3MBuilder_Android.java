package org.alnezo.mobile.specific;

import android.content.Context;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IFactory;
import org.alnezo.mobile.generated.IG3MBuilder;
import org.alnezo.mobile.generated.IStorage;
import org.alnezo.mobile.generated.Planet;

// Stand-in for the globe library's Android builder: makes the widget with its context (SQLite
// storage, HTTP downloader, factory, planet) and installs the factory as IFactory.instance().
public class G3MBuilder_Android extends IG3MBuilder
{
	private final Context _context;

	public G3MBuilder_Android(Context context)
	{
		_context = context;
	}

	public final G3MWidget_Android createWidget()
	{
		final Context application = _context.getApplicationContext();
		final IFactory factory = new Factory_Android(application);
		IFactory.setInstance(factory);
		final IStorage storage = new SQLiteStorage_Android(application);
		final G3MContext context = new G3MContext(factory, (_planet == null) ? Planet.createSphericalEarth() : _planet,
				storage, new Downloader_Android(storage));
		return new G3MWidget_Android(_context, context, _planetRendererBuilder.create(), _periodicalTasks, _renderers);
	}
}
