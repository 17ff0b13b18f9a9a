/*
 * Holds one trip together with its destination places, users and trips, and precomputes three
 * things at construction: a bounding sector around the trip's places, a guide link, and a map from
 * day offset to the trip's elements. The trip that counts is the entry in the trips list whose id
 * equals this object's id, and every lookup goes through getTripByID. Elements are ordered by
 * starting at the element no other element points to and following each getNextID. getTripPlaces
 * fills a cached list on its first non-empty call and reuses it afterwards.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.Sector;

public class CompleteTrip {
	private final int _id;
	private String _builtGuideUrl;
	private Sector _calculateTripSector;
	private int _numDays = -1;
	private ArrayList<Place> _destinations = new ArrayList<Place>();
	private ArrayList<User> _users = new ArrayList<User>();
	private ArrayList<Trip> _trips = new ArrayList<Trip>();

	private HashMap<Integer, ArrayList<TripElement> > _tripElementsForDay = new HashMap<Integer, ArrayList<TripElement> >();
	private ArrayList<Place> _tripPlaces = new ArrayList<Place>(); 
	
	public CompleteTrip(final int id, final ArrayList<Place> destinations, final ArrayList<User> users, final ArrayList<Trip> trips) {
		_id = id;
		_destinations = destinations;
		_users = users;
		_trips = trips;
		// All fields must be set before these calls, because each one reaches the trip through
		// getTripByID(_id). The trips list must therefore hold a trip with this id, or these calls
		// hit a null trip and throw.
		calculateTripSector();
		buildGuideUrl();
		createTripElementsForDays();
	}
	
	/**
	 * Takes the minimum and maximum latitude and longitude over the trip places and pads each side
	 * by 0.01 degrees. Example: latitudes 40.0 and 40.5 give a sector spanning 39.99 to 40.51.
	 */
	private void calculateTripSector() {
		if (getTripPlaces().size() > 0) {
			double minLat = 0;
			double minLon = 0;
			double maxLat = 0;
			double maxLon = 0;
			// Seeding from the first place, rather than from the zero starting values, keeps
			// coordinates that are all positive or all negative from being stretched to reach 0.
			boolean first = true;
			final int numPlaces = getTripPlaces().size();
			final double offset = 0.01;
			final ArrayList<Place> places = getTripPlaces();
			for (int i = 0; i < numPlaces; i++) {
				Place aux = places.get(i);
				if (first) {
					first = false;
					minLat = aux.getPosition()._latitude._degrees;
					maxLat = aux.getPosition()._latitude._degrees;
					minLon = aux.getPosition()._longitude._degrees;
					maxLon = aux.getPosition()._longitude._degrees;
				}
				else {
					if (aux.getPosition()._latitude._degrees < minLat){
						minLat = aux.getPosition()._latitude._degrees;
					}
					if (aux.getPosition()._longitude._degrees < minLon){
						minLon = aux.getPosition()._longitude._degrees;
					}
					if (aux.getPosition()._latitude._degrees > maxLat){
					    maxLat = aux.getPosition()._latitude._degrees;
					}
					if (aux.getPosition()._longitude._degrees > maxLon){
					    maxLon = aux.getPosition()._longitude._degrees;
					}
				}
			}
			
			_calculateTripSector = new Sector ( Sector.fromDegrees(minLat - offset, minLon - offset, maxLat + offset, maxLon + offset));
		}
		else {
			// With no places there is nothing to bound, so a copy of the NaN sector is stored.
			_calculateTripSector = new Sector(Sector.NAN_SECTOR);
		}
		
	}
	
	/**
	 * The link is built from the language, a fixed host, a language-dependent path segment, the
	 * trip title with spaces turned into hyphens, and the trip id. Example: title "Rome Weekend"
	 * and id 12 end the link with "Rome-Weekend/12".
	 */
	private void buildGuideUrl() {
	   final IStringBuilder ib = IStringBuilder.newStringBuilder();
	   ib.addString("http://");
	   ib.addString(AppEnvironment.instance().getEvvovioLanguage());
	   ib.addString(".guides.example/#!");
	   
	   if (AppEnvironment.instance().getEvvovioLanguage().equals("es")) {
		   ib.addString("gu%C3%ADa/");   
	   }
	   else {
		   ib.addString("guide/");
	   }
	   
	   ib.addString(IStringUtils.instance().replaceSubstring(getTrip().getTitle(), " ", "-"));
	   ib.addString("/");
	   ib.addInt(getTrip().getId());
	   _builtGuideUrl = ib.getString();
	   if (ib != null) {
		   ib.dispose();
	   }
	}
	
	private void createTripElementsForDays() {
		   // Clearing first means a rebuild starts from an empty map.
		   _tripElementsForDay.clear();
		   final TripElement parent = getTripElementParent();
		 
		   if (parent != null) {
			   // Adding the parent first guarantees the map is non-empty, so Collections.max below
			   // cannot throw.
			   addTripElement(parent);
			   // The walk ends when a next id matches no element. The next ids must not loop back
			   // to an earlier element, or this loop never ends.
			   TripElement next = getTripElementByID(parent.getNextID());
			   while (next != null) {
				   addTripElement(next);
				   next = getTripElementByID(next.getNextID());
			   }
			   
			   // Every day up to the highest offset gets a list, so offsets {0, 5} add days 1 to 4
			   // and getNumDays gives 6.
			   int numDays = Collections.max(_tripElementsForDay.keySet()) + 1;
			   for (int i = 0; i < numDays; i++) {
				   boolean contain = _tripElementsForDay.containsKey(i);
				   if (!contain) {
					   ArrayList<TripElement> tripElementsOfDay = new ArrayList<TripElement>();
					   _tripElementsForDay.put(i, tripElementsOfDay);
				   }
				   
			   }
			   
			  
		   }
		   else {
			   // Without a parent the map stays empty, so getNumDays returns 0 and every day
			   // lookup returns null.
			   ILogger.instance().logError("LOGIC ERROR: Trip Element Parent not found");
		   }
		  
		   
	  }
	
	/**
	 * Appends the element to the list for its day offset and creates that list on first use.
	 * Within a day, elements keep the order of the chain.
	 */
	private void addTripElement(final TripElement tripElement) {
	   boolean contain = _tripElementsForDay.containsKey(tripElement.getDayOffset()); 
	   if (contain) {
		   ArrayList<TripElement> tripElementsOfDay = _tripElementsForDay.get(tripElement.getDayOffset());
		   tripElementsOfDay.add(tripElement);
	   }
	   else {
		   ArrayList<TripElement> tripElementsOfDay = new ArrayList<TripElement>();
		   tripElementsOfDay.add(tripElement);
		   _tripElementsForDay.put(tripElement.getDayOffset(), tripElementsOfDay);
	   }
	}
	
	public final ArrayList<TripElement> getTripElementsForDay(final int day) {
		// Returns null for any day that is not a key, such as a negative day or one past the last
		// offset.
		return _tripElementsForDay.get(day);
	}
	
	
	public final String getBuiltGuideUrl() {
		return _builtGuideUrl;
	}
	
	public final Place getPlaceForElement(final TripElement element) {
		// Linear search of the destinations by place id. Returns the first match, or null.
		int id = element.getPlaceId();
		int numDest = _destinations.size();
		for (int i = 0; i < numDest; i++) {
			if (_destinations.get(i).getId() == id) {
				return _destinations.get(i);
			}
		}
		return null;
	}
	
	public final Sector getCalculateTripSector() {
		return _calculateTripSector;
	}
	
	//Returns the TripElement with the specified ID 
	public final TripElement getTripElementByID(final int id) {
		// Only the elements of this object's own trip are searched, not those of the other trips.
		Trip thisTrip = getTripByID(_id);
		final int numTripElements = thisTrip.getTripElements().size();
		TripElement aux;
		for (int i = 0; i < numTripElements; i++) {
			aux = thisTrip.getTripElements().get(i);
			if (aux.getID() == id) {
				return aux;
			}
		}
		return null;
		
	}
	
	//Returns the first TripElement of a trip.
	public final TripElement getTripElementParent() {
		 // The parent is the first element, in list order, whose id is no element's next id.
		 // Example: with A.next = B and B.next = C, only A is not pointed to. Each candidate is
		 // checked against every element, so the cost grows with the square of the element count.
		 Trip thisTrip = getTripByID(_id);
		 TripElement aux;
		 TripElement aux2;
		 boolean found;
		 final int numTripElements = thisTrip.getTripElements().size();
		 for (int i = 0; i < numTripElements; i++) {
		  aux = thisTrip.getTripElements().get(i);
		  found = false;
		  for (int j = 0; j < numTripElements && !found; j++) {
		   aux2 = thisTrip.getTripElements().get(j);
		   if (aux2.getNextID() == aux.getID()) {
		    found = true;
		   }
		  }
		  if (!found) {
		   return aux;
		  }
		 }
		 
		 return null;
	}
	
	//Returns the trip with the specified id
	public final Trip getTripByID(final int id) {
		// Returns the first trip with a matching id, or null if none matches.
		for (int i = 0; i < _trips.size(); i++) {
			if (_trips.get(i).getId() == id) {
				return _trips.get(i);
			}
		}
		return null;
	}
	
	public final Trip getTrip() {
		return getTripByID(_id);
	}
	
	//Number of days from day 0 to the last day with elements, empty days included
	public final int getNumDays() {
		return _tripElementsForDay.size();
	}
	
    //Returns a place by its id
    public final Place getTripPlaceById(final int placeId) {
    	// Searches the cached trip places, filling that cache on the first call if needed.
    	final int numPlaces = getTripPlaces().size();
    	Place aux;
    	for (int i = 0; i < numPlaces; i++) {
    		aux = getTripPlaces().get(i);
    		if (aux.getId() == placeId) {
    			return aux;
    		}
    	}
    	return null;
    }
    
	//Returns a list with all the trip places
	public final ArrayList<Place> getTripPlaces() {
		// The cache counts as filled only when it is non-empty, so a trip with no place elements
		// is rescanned on every call.
		if (!_tripPlaces.isEmpty()) {
			return _tripPlaces;
		}
		else {
			Trip thisTrip = getTripByID(_id);
			final int numTripElements = thisTrip.getTripElements().size();
			TripElement aux;
			for (int i = 0; i < numTripElements; i++) {
				aux = thisTrip.getTripElements().get(i);
				if (aux.getTripElementType() == TripElement.TE_PLACE) {
					// Adds whatever getPlaceForElement returns for each place element, in
					// element-list order.
					_tripPlaces.add(getPlaceForElement(aux));
				}
			}
			return _tripPlaces;
		}
	}
}
