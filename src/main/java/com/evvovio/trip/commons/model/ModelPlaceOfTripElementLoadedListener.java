/*
 * Bridges place-loading callbacks into the model: each loaded place goes to the model's mark
 * renderer and each error goes to the model's error notification.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.listener.PlaceOfTripElementLoadedListener;

public class ModelPlaceOfTripElementLoadedListener implements PlaceOfTripElementLoadedListener{

	private EvvovioModel _model;
	
	public ModelPlaceOfTripElementLoadedListener(EvvovioModel model){
		_model = model;
	}

	@Override
	public final void onPlaceOfTripElementLoaded(Place place) {
		_model.addPlaceToMarkRenderer(place);		
	}

	@Override
	public final void onError(String error) {
		_model.notifyError(error);
	}

	@Override
	public void dispose() {
	}
}
