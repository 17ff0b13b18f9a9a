/*
 * Holds a fixed set of icon images, one for each place category plus list-city, memento,
 * my-location and anchor-widget icons, and hands them out by Place_Type or by string id. getImage
 * and getImageByID return shallow copies. The individual getters return the stored images
 * themselves.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.IImage;

public class IconImage {
	private final IImage _all;
	private final IImage _continent;
	private final IImage _country;
	private final IImage _region;
	private final IImage _city;
	private final IImage _place;
	private final IImage _hotel;
	private final IImage _restaurant;
	private final IImage _listCity;
	private final IImage _memento;
	private final IImage _myLocation;
	private final IImage _anchorWidget;
	
	public IconImage(final IImage all,
					 final IImage continent,
					 final IImage country,
					 final IImage region,
					 final IImage city,
					 final IImage place,
					 final IImage hotel,
					 final IImage restaurant,
					 final IImage listCity,
					 final IImage memento,
					 final IImage myLocation,
					 final IImage anchorWidget
	){
		_all 		= all;
		_continent 	= continent;
		_country 	= country;
		_region 	= region;
		_city 		= city;
		_place 		= place;
		_hotel 		= hotel;
		_restaurant = restaurant;
		_listCity 	= listCity;
		_memento 	= memento;
		_myLocation = myLocation;
		_anchorWidget = anchorWidget;
	}
	
	public final IImage getImage(final Place_Type type){
		// SHOPPING, TRANSPORT, PARTY and NEIGHBOURHOOD reuse the place icon. Any Place_Type
		// without a case gets null, and a null type throws NullPointerException at the switch.
		switch(type) {
		case NONE_PLACE_TYPE:
			return _all.shallowCopy();
		case CONTINENT:
			return _continent.shallowCopy();
		case COUNTRY:
			return _country.shallowCopy();
		case REGION:
			return _region.shallowCopy();
		case CITY:
			return _city.shallowCopy();
		case PLACE:
			return _place.shallowCopy();
		case HOTEL:
			return _hotel.shallowCopy();
		case RESTAURANT:
			return _restaurant.shallowCopy();
		case SHOPPING:
			return _place.shallowCopy();
		case TRANSPORT:
			return _place.shallowCopy();
		case PARTY:
			return _place.shallowCopy();
		case NEIGHBOURHOOD:
			return _place.shallowCopy();
		default:
			return null;
		}
	}
	
	public final String getImageID(final Place_Type type) {
		switch(type) {
		case NONE_PLACE_TYPE:
			return "all";
		case CONTINENT:
			return "countries";
		case REGION:
			return "regions";
		case CITY:
			return "cities";
		case PLACE:
			return "places";
		case HOTEL:
			return "hotels";
		case RESTAURANT:
			return "restaurants";
		case SHOPPING:
			return "shopping";
		case TRANSPORT:
			return "transport";
		case PARTY:
			return "party";
		case NEIGHBOURHOOD:
			return "neighbourhood";
		default:
			return "";
		}
	}
	
	/**
	 * Only "myLocation" and "anchorWidget" resolve here. Any other id, including "listCity" and
	 * "memento", gives null.
	 */
	public final IImage getImageByID(final String imageID){
		if (imageID.equals("myLocation")){
			return _myLocation.shallowCopy();
		} else if (imageID.equals("anchorWidget")){
			return _anchorWidget.shallowCopy();
		} else {
			return null;
		}
	}
	
	public final IImage getMyLocationImage(){
		// Returns the stored image itself, unlike getImageByID, which returns a shallow copy.
		return _myLocation;
	}
	
	public final String getMyLocationImageID(){
		return "myLocation";
	}
	
	public final IImage getAnchorWidgetImage(){
		return _anchorWidget;
	}
	
	public final String getAnchorWidgetImageID(){
		return "anchorWidget";
	}
	
	public final IImage getListCityImage(){
		return _listCity;
	}
	
	public final String getListCityImageID(){
		return "listCity";
	}
	
	public final IImage getMementoImage(){
		return _memento;
	}
	final public String getMementoImageID(){
		return "memento";
	}
	
	public final IconImage copy(){
		// The new holder shares the same image references, so the images themselves are not
		// copied.
		return new IconImage(_all, _continent, _country, _region, _city, _place, _hotel, _restaurant, _listCity, _memento, _myLocation, _anchorWidget);
	}
}
