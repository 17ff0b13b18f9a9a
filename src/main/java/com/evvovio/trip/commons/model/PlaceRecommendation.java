/*
 * Holds one recommended place reference parsed from JSON: a place id, a weight and three text
 * fields, plus an optional Place attached later. parse builds the object, and setPlace only
 * accepts a Place whose id equals the stored place id.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONObject;

public class PlaceRecommendation {

	private final int _place_id;
	private final int _weight;
	private final String _rt_pop;
	private final String _rt_col;
	private final String _rt_cb;
	

	
	/**
	 * Starts null and is set only by setPlace; dispose releases it, so the recommendation acts as
	 * owner of whatever Place is attached.
	 */
	private Place _place;
	
	private PlaceRecommendation(int place_id, int weight, String rt_pop, String rt_col, String rt_cb) {
		_place_id = place_id;
		_weight = weight;
		_rt_pop = rt_pop;
		_rt_col = rt_col;
		_rt_cb = rt_cb;
		_place = null;
		
	}
	public void dispose() {
		if (_place != null) {
			_place.dispose();
		}
	}
	
	/// Json parsing
	/// JSON Object
	public static PlaceRecommendation parse(JSONObject jsonObj) {

		// Stays null, and is returned as null, when the input is null or place_id is absent.
		PlaceRecommendation recommendation = null;
		
		if (jsonObj != null) {
			ILogger log = ILogger.instance();
			int id = (int) jsonObj.getAsNumber("place_id", -1);
			if (id == -1)
				log.logError("PlaceRecommendation::id is missing");
			else {
				int weight = (int) jsonObj.getAsNumber("weight", -1);
				// A missing weight only logs a warning; the recommendation is still built with
				// weight -1.
				if (weight == -1)
					log.logWarning("PlaceRecommendation::weight is missing");
				
				String rt_pop = jsonObj.getAsString("rt_pop", "");
				
				String rt_col = jsonObj.getAsString("rt_col", "");

				String rt_cb = jsonObj.getAsString("rt_cb", "");

	
				
				recommendation = new PlaceRecommendation(
						id, 
						weight,
						rt_pop,
						rt_col,
						rt_cb
						);
			}
				
		}

		return recommendation;
	}
	
	public final int getId() {
		return _place_id;
	}
	
	public final String getStrId() {
		return IStringUtils.instance().toString(_place_id);
	}
	
	
	public final int getWeight() {
		return _weight;
	}
	
	public final Place getPlace() {
		return _place;
	}
	
	
	public final void setPlace(Place place) {
		// A null or mismatched place is rejected with a warning, and the place attached before, if
		// any, is kept.
		if ((place == null) || (place.getId() != getId())) {
			ILogger.instance().logWarning("Place id doesn't match place_id");
			return;
		}
		_place = place;
		
	}
	
}
