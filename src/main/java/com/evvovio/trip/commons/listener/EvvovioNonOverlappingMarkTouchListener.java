/*
 * Binds one Place to a map mark's touch handler, so that touching the mark reports that place to a
 * PlaceMarkTouchedListener.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Place;

import org.alnezo.mobile.generated.MarkWidget;
import org.alnezo.mobile.generated.NonOverlappingMarkTouchListener;

public abstract class EvvovioNonOverlappingMarkTouchListener extends NonOverlappingMarkTouchListener {

	private Place _place;
	private PlaceMarkTouchedListener _listener;
	
	public EvvovioNonOverlappingMarkTouchListener(Place place, PlaceMarkTouchedListener listener){
		_place    = place;
		_listener = listener;
	}
	
	/**
	 * Passes the bound place on only when a listener was given. A null listener makes the touch a
	 * no-op. Returns false in every case.
	 */
	public final boolean touchedMark(MarkWidget mark, float x, float y){
		if (_listener != null)
		{
		_listener.onPlaceMarkTouched(_place);
		}
	
		return false;
	}
	
	public final Place getPlace(){ return _place;}
	
	@Override
	public void dispose() {
	}

}
