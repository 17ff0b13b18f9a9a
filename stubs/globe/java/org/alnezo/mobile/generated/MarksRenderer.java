package org.alnezo.mobile.generated;

import java.util.ArrayList;

// Stand-in for the globe library's MarksRenderer: keeps its marks and touch listener.
public class MarksRenderer
{
	private final ArrayList<Mark> _marks = new ArrayList<>();
	private MarkTouchListener _markTouchListener;

	public MarksRenderer(boolean readyWhenMarksReady)
	{
	}

	public final void addMark(Mark mark)
	{
		_marks.add(mark);
	}

	public final void setMarkTouchListener(MarkTouchListener markTouchListener, boolean autoDelete)
	{
		_markTouchListener = markTouchListener;
	}
}
