/*
 * A ListView that registers itself as its own scroll listener and passes each scroll callback,
 * with the index of the first visible item, to one optional OnScrollChangedListener. It can also
 * turn off overscroll by giving the framework zero as the maximum overscroll distance on both
 * axes.
 */
package com.evvovio.trip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class NotifyingScrollListView extends ListView implements AbsListView.OnScrollListener 
{
	private OnScrollChangedListener    _onScrollChangedListener;
	private boolean                    _isOverScrollEnabled = true;
	
	public NotifyingScrollListView(Context context)
	{
		this(context, null);
	}
	
	
	public NotifyingScrollListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public NotifyingScrollListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The listener is not registered in the layout editor, so no scroll events are forwarded
		// there. The list keeps one scroll listener, so calling setOnScrollListener elsewhere
		// replaces this one and stops forwarding.
		if (!isInEditMode())
			setOnScrollListener(this);
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Until a listener is set, scroll events are dropped. Only firstVisibleItem is passed on;
		// the visible and total counts are not.
		if (_onScrollChangedListener != null)
			_onScrollChangedListener.onScrollChanged(this, firstVisibleItem);
	}
	
	
	/**
	 * Changes in scroll state (idle, touch, fling) are not forwarded.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent)
	{
		// Only the overscroll limits change; deltas and ranges pass through as given. With
		// overscroll off, a maxOverScrollY of 40 becomes 0, so the list stops exactly at its
		// edges.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, _isOverScrollEnabled ? maxOverScrollX : 0, _isOverScrollEnabled ? maxOverScrollY : 0, isTouchEvent);
	}
	
	
	public void setOnScrollChangedListener(OnScrollChangedListener onScrollchangedListener)
	{
		this._onScrollChangedListener = onScrollchangedListener;
	}
	
	
	public void setOverScrollEnabled(boolean isOverScrollEnabled)
	{
		this._isOverScrollEnabled = isOverScrollEnabled;
	}
	
	
	public boolean isOverScrollEnabled()
	{
		return _isOverScrollEnabled;
	}


	public interface OnScrollChangedListener
	{
		/**
		 * Will be called whenever the <code>ListView</code> scrolls.
		 * @param listView The <code>ListView</code> instance this event came from.
		 * @param firstVisibleItem The index of the top visible item.
		 */
		public void onScrollChanged(NotifyingScrollListView listView, int firstVisibleItem);
	}
	
}
