package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's NonOverlappingMarksRenderer: keeps its marks and touch
// listener. Once a widget owns it (initialize), each mark's image is built through its builder
// and the widget is told to redraw; the widget shows at most maxVisibleMarks marks.
public class NonOverlappingMarksRenderer
{
	private final int _maxVisibleMarks;
	private final ArrayList<NonOverlappingMark> _marks = new ArrayList<>();
	private NonOverlappingMarkTouchListener _touchListener;
	private G3MContext _context;
	private Runnable _changed;

	public NonOverlappingMarksRenderer(int maxVisibleMarks)
	{
		_maxVisibleMarks = maxVisibleMarks;
	}

	public final void removeAllMarks()
	{
		_marks.clear();
		changed();
	}

	public final void addMark(NonOverlappingMark mark)
	{
		_marks.add(mark);
		if (_context != null)
			mark.buildImage(_context, this::changed);
		changed();
	}

	public final void setTouchListener(NonOverlappingMarkTouchListener touchListener)
	{
		_touchListener = touchListener;
	}

	public final void initialize(G3MContext context, Runnable changed)
	{
		_context = context;
		_changed = changed;
		for (NonOverlappingMark mark : new ArrayList<>(_marks))
			mark.buildImage(context, this::changed);
	}

	public final ArrayList<NonOverlappingMark> getVisibleMarks()
	{
		return new ArrayList<>(_marks.subList(0, Math.min(_marks.size(), _maxVisibleMarks)));
	}

	public final void touchedMark(NonOverlappingMark mark, Vector2F touchPosition)
	{
		if (_touchListener != null)
			_touchListener.touchedMark(mark, touchPosition);
	}

	private void changed()
	{
		if (_changed != null)
			_changed.run();
	}
}
