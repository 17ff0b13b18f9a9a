/*
 * Relays place-change and error callbacks to whatever listener the model holds at the moment of
 * each call. When the model has none, the event is dropped.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;

public class ModelPlaceChangedListener implements PlaceChangedListener{

	private EvvovioModel _model;
	
	public ModelPlaceChangedListener(EvvovioModel model){
		_model = model;
	}

	@Override
	public final void onPlaceChanged(int placeId) {

		if (_model.getPlaceChangedListener() != null){
			_model.getPlaceChangedListener().onPlaceChanged(placeId);
		}
	}

	@Override
	public void onError(String error) {
		if (_model.getPlaceChangedListener() != null){
			_model.getPlaceChangedListener().onError(error);
		}		
	}

	@Override
	public void dispose() {
		
	}
}
