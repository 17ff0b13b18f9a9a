/*
 * Each renderer gets postInvalidate as its change callback, so mark changes redraw the grid, and
 * tap indices run across the renderers in list order.
 */
package org.alnezo.mobile.specific;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.G3MWidget;
import org.alnezo.mobile.generated.Geodetic3D;
import org.alnezo.mobile.generated.IImage;
import org.alnezo.mobile.generated.NonOverlappingMark;
import org.alnezo.mobile.generated.NonOverlappingMarksRenderer;
import org.alnezo.mobile.generated.PeriodicalTask;
import org.alnezo.mobile.generated.PlanetRenderer;
import org.alnezo.mobile.generated.Vector2F;

// Stand-in for the globe library's Android widget; no globe is drawn. From creation it runs the
// periodical tasks on the main looper. It draws the marks' images in a grid of CELL-pixel cells,
// row-major, max(1, width / CELL) to a row, and a tap (ACTION_UP) on a cell goes to that mark's
// renderer's touch listener. The last camera position is kept as the content description
// "camera <lat> <lon> <height>".
public class G3MWidget_Android extends View
{
	private static final int CELL = 96;

	private final G3MWidget _g3mWidget;
	private final ArrayList<NonOverlappingMarksRenderer> _renderers;

	G3MWidget_Android(Context context, G3MContext g3mContext, PlanetRenderer planetRenderer,
			ArrayList<PeriodicalTask> periodicalTasks, ArrayList<NonOverlappingMarksRenderer> renderers)
	{
		super(context);
		_g3mWidget = new G3MWidget(g3mContext, planetRenderer, position -> setContentDescription(String.format(Locale.US,
				"camera %.6f %.6f %.1f", position._latitude._degrees, position._longitude._degrees, position._height)));
		_renderers = new ArrayList<>(renderers);
		for (NonOverlappingMarksRenderer renderer : _renderers)
			renderer.initialize(g3mContext, this::postInvalidate);
		final Handler handler = new Handler(Looper.getMainLooper());
		for (PeriodicalTask task : periodicalTasks)
			schedule(handler, task);
	}

	private void schedule(Handler handler, PeriodicalTask task)
	{
		// A zero interval becomes 1 ms; each run reposts itself, so a task repeats until the
		// looper stops.
		final long interval = Math.max(1, task._interval.milliseconds());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				task._task.run(_g3mWidget.getG3MContext());
				handler.postDelayed(this, interval);
			}
		}, interval);
	}

	public final G3MWidget getG3MWidget()
	{
		return _g3mWidget;
	}

	public final G3MContext getG3MContext()
	{
		return _g3mWidget.getG3MContext();
	}

	public final void setCameraPosition(Geodetic3D position)
	{
		_g3mWidget.setCameraPosition(position);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int columns = columns();
		int i = 0;
		for (NonOverlappingMarksRenderer renderer : _renderers)
		{
			for (NonOverlappingMark mark : renderer.getVisibleMarks())
			{
				final IImage image = mark.getImage();
				if (image instanceof Image_Android && ((Image_Android) image).getBitmap() != null)
				{
					final int x = (i % columns) * CELL, y = (i / columns) * CELL;
					canvas.drawBitmap(((Image_Android) image).getBitmap(), null, new Rect(x, y, x + CELL, y + CELL), null);
				}
				i++;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float x = event.getX(), y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && x >= 0 && y >= 0 && x < columns() * CELL)
		{
			// With a 480-pixel width (5 columns), a tap at (100, 200) gives index 2*5+1 = 11,
			// counted through the renderers' visible marks.
			int index = ((int) y / CELL) * columns() + (int) x / CELL;
			for (NonOverlappingMarksRenderer renderer : _renderers)
			{
				final ArrayList<NonOverlappingMark> marks = renderer.getVisibleMarks();
				if (index < marks.size())
				{
					renderer.touchedMark(marks.get(index), new Vector2F(x, y));
					break;
				}
				index -= marks.size();
			}
		}
		return true;
	}

	private int columns()
	{
		return Math.max(1, getWidth() / CELL);
	}
}
