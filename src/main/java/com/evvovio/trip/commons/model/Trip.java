/*
 * Builds an immutable trip record from a JSON object, including a bounding Sector from four corner
 * coordinates, parsed participants and trip elements, and image URLs. It also tracks whether the
 * trip's complete data is stored locally under a storage id derived from the trip id.
 * updateDownloadedState writes the current time_updated there and lazyDownloadedState reads it
 * back into _lastDownloadedDate. isDownloaded and isSynchronized only reflect storage after
 * lazyDownloadedState has run. dispose releases the sector.
 */
package com.evvovio.trip.commons.model;

import java.util.ArrayList;

import org.alnezo.mobile.generated.Angle;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IMathUtils;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.Sector;
import org.alnezo.mobile.generated.URL;

public class Trip {
	
	final private int 				_id;
   private Format_Type             _format;
	final private String 			_title;
	final private int				_contextPlaceId;
	
	/**
	 * Owned by this Trip and released in dispose.
	 */
	final private Sector             _contextTripSector;
	final private int				_startDate;
	final private int				_endDate;
	final private int				_timeCreated;
	final private int				_timeUpdated;
	final private int				_ownerUserId;
	final private int				_ownerVisitant;
   private Invitation_Status        _invitationStatus;
	final private URL				_sampleImage; 
	final private URL				_thumbnail1;
	final private URL				_thumbnail2;
	final private URL				_thumbnail3;
	final private URL				_thumbnail4;
	
	final private ArrayList<Participant>	_participants;	
	final private ArrayList<TripElement>	_tripElements;


   private Place           _contextPlace;
   /**
    * Storage key for the downloaded-state record, shared by the read and the write so both touch
    * the same entry.
    */
   final private URL       _completeTripDownloadedURL;
   private int             _lastDownloadedDate;


   
   /**
    * Private: instances come only from parse, which has already validated the required fields.
    */
   private Trip(int id, Format_Type format, String title, int contextPlaceId,
            Sector contextTripSector, int startDate, int endDate,
            int timeCreated, int timeUpdated, int ownerUserId,
            int ownerVisitant, Invitation_Status invitationStatus,
            URL sampleImage, URL thumbnail1, URL thumbnail2, URL thumbnail3,
            URL thumbnail4, ArrayList<Participant> participants,
            ArrayList<TripElement> tripElements) {
      this._id = id; 
      this._format = format;
      this._title = title;
      this._contextPlaceId = contextPlaceId;
      this._contextTripSector = contextTripSector;
      this._startDate = startDate;
      this._endDate = endDate;
      this._timeCreated = timeCreated;
      this._timeUpdated = timeUpdated;
      this._ownerUserId = ownerUserId;
      this._ownerVisitant = ownerVisitant;
      this._invitationStatus = invitationStatus;
      this._sampleImage = sampleImage; 
      this._thumbnail1 = thumbnail1;
      this._thumbnail2 = thumbnail2;
      this._thumbnail3 = thumbnail3;
      this._thumbnail4 = thumbnail4;
      this._participants = participants;
      this._tripElements = tripElements;
      this._completeTripDownloadedURL = new URL ("trip_downdloaded://"+IStringUtils.instance().toString(id));
      // -1 means no download is recorded; isDownloaded needs a value above 0.
      this._lastDownloadedDate = -1;
   }
	 
   /**
    * Only the sector is disposed; the URLs, participants and trip elements are left as they are.
    */
   public void dispose() {
      if (_contextTripSector != null) {
         _contextTripSector.dispose();
      }
   }
		
	/**
	 * Returns null when the object is null or when id, format, any sector corner or
	 * invitation_status is missing. Other missing fields only log a warning and keep their
	 * default.
	 */
	public static Trip parse(JSONObject jsonObj) {
		if (jsonObj == null)
			return null;

		ILogger log = ILogger.instance();

		final int id;
		final String strId = jsonObj.getAsString("id", "");
		// The id may come as a string or a number; a string is parsed as a double and truncated
		// to int.
		if ("".equals(strId)) {
			// -1 is the missing marker, so a numeric id of -1 is also rejected.
			id = (int)jsonObj.getAsNumber("id", -1);
			if (id == -1) {
				log.logError("Trip::id is missing");
				return null;
			}
		}
		else {
			id = (int)IStringUtils.instance().parseDouble(strId);
		}

		final int formatValue = (int)jsonObj.getAsNumber("format", -1);
		if (formatValue == -1) {
			log.logError("Trip::format is missing");
			return null;
		}
		final Format_Type format = Format_Type.forValue(formatValue);

		final String title = jsonObj.getAsString("title", "");
		if ("".equals(title)) {
			log.logWarning("Trip::title is missing");
		}

		
		final int context_place_id = (int)jsonObj.getAsNumber("context_place_id", -1);
		// A warning only: the non-positive value is still stored in the Trip.
		if (context_place_id <= 0) {
			log.logWarning("Trip::context_place_id is missing");
		} 
		
		// -1000 lies outside every valid degree range, so it cannot clash with a real coordinate.
		final double context_lat0 = jsonObj.getAsNumber("context_lat0", -1000);
		final double context_lng0 = jsonObj.getAsNumber("context_lng0", -1000);
		final double context_lat1 = jsonObj.getAsNumber("context_lat1", -1000);
		final double context_lng1 = jsonObj.getAsNumber("context_lng1", -1000);
		if (context_lat0 == -1000 || context_lng0 == -1000 || context_lat1 == -1000 || context_lng1 == -1000) {
			log.logError("Trip::contextTripSector is missing");
			return null;
		}
		
		// lat0/lng0 form the lower corner and lat1/lng1 the upper. No check is made that lower is
		// actually below upper.
		final Geodetic2D lower = new Geodetic2D(Angle.fromDegrees(context_lat0), Angle.fromDegrees(context_lng0));
		final Geodetic2D upper = new Geodetic2D(Angle.fromDegrees(context_lat1), Angle.fromDegrees(context_lng1));
		final Sector contextTripSector = new Sector(lower, upper);
		
		
		// 0 marks a missing date but is kept, so getNumDays then measures from or to 0.
		final int start_date = (int)jsonObj.getAsNumber("start_date", 0);
		if (start_date == 0) {
			log.logWarning("Trip::start_date is missing");
		} 
		
		final int end_date = (int)jsonObj.getAsNumber("end_date", 0);
		if (end_date == 0) {
			log.logWarning("Trip::end_date is missing");
		} 
		
		final int time_created = (int)jsonObj.getAsNumber("time_created", -1);
		// A missing time_updated stays -1. Because _lastDownloadedDate also starts at -1,
		// isSynchronized then returns true.
		final int time_updated = (int)jsonObj.getAsNumber("time_updated", -1);
		
		
		final int owner_user_id = (int)jsonObj.getAsNumber("owner_user_id", -1);
		if (owner_user_id <= 0) {
			log.logWarning("Trip::owner_user_id is missing");
		} 
		
		final int owner_visitant_id = (int)jsonObj.getAsNumber("owner_visitant_id", -1);
		if (owner_visitant_id <= 0) {
			log.logWarning("Trip::owner_visitant_id is missing");
		} 
		
		final int invitation_status = (int)jsonObj.getAsNumber("invitation_status", -1);
		if (invitation_status == -1) {
			log.logError("Trip::invitation_status is missing");
			return null;
		}
		final Invitation_Status invitationStatus = Invitation_Status.forValue(invitation_status);
		
		// Missing images become empty strings, so every URL field is non-null even when nothing
		// was sent.
		final String sample_image = jsonObj.getAsString("sample_image", "");
		final String thumbnail_1 = jsonObj.getAsString("thumbnail_1", "");
		final String thumbnail_2 = jsonObj.getAsString("thumbnail_2", "");
		final String thumbnail_3 = jsonObj.getAsString("thumbnail_3", "");
		final String thumbnail_4 = jsonObj.getAsString("thumbnail_4", "");	
		
		
		ArrayList<Participant> participants = new ArrayList<Participant>();
		JSONArray jsparticipants = jsonObj.getAsArray("participants");
		if (jsparticipants != null) {
		   
		   int sizeKeys = jsparticipants.size();
		   for (int i = 0; i < sizeKeys ; i++) {
 
		      // Entries that fail to parse are skipped with a warning, so the list can be shorter
		      // than the JSON array.
		      final Participant participant = Participant.parse(jsparticipants.getAsObject(i));
		      
			   if (participant != null) {
				   participants.add(participant);
			   }
			   else {
				   log.logWarning("This participant is NULL");
			   }
		   }
		}
		
		ArrayList<TripElement> tripElements = new ArrayList<TripElement>();
		JSONArray jstrip_elements = jsonObj.getAsArray("trip_elements");
		if (jstrip_elements != null) {
		   
		   int sizeKeys = jstrip_elements.size();
		   for (int i = 0; i < sizeKeys ; i++) {

		      // As with participants, unparsable elements are dropped, and the order of the
		      // remaining ones is kept.
		      final TripElement tripElement = TripElement.parse(jstrip_elements.getAsObject(i));
		      
			   if (tripElement != null) {
				   tripElements.add(tripElement);
			   }
			   else {
				   log.logWarning("This tripElement is NULL");
			   }
		   }
		}
		
		return new Trip(id, format, title, context_place_id, 
				contextTripSector,start_date,end_date,
				time_created,time_updated,owner_user_id,owner_visitant_id,invitationStatus,
				new URL(sample_image),new URL(thumbnail_1),new URL(thumbnail_2),
				new URL(thumbnail_3),new URL(thumbnail_4),participants,tripElements);
	}

	final public int getId() {
		return _id;
	}

	/**
	 * Uses the same integer formatting as the storage key built in the constructor.
	 */
	final public String getStrId() {
		return IStringUtils.instance().toString(_id);
	} 

	final public String getTitle() {
		return _title;
	}
  
	final public URL getSampleImage() {
		return _sampleImage;
	}  

	/**
	 * Returns the field itself, so changes by the caller change this Trip's list.
	 */
	final public ArrayList<TripElement> getTripElements() {
		return _tripElements;
	}  
	
	final public Sector getContextTripSector() {
		return _contextTripSector;
	}

	final public int getNumDays()
	{
		// dates are in seconds: convert the difference to days
		final float numDays = ((float)_endDate - (float)_startDate) /60 /60 /24;
		return IMathUtils.instance().round(numDays);
	}

	final public int getStartDate(){
		return _startDate;
	}

	final public int getTimeCreated(){
		return _timeCreated;
	}
	
	/**
	 * True only after a positive time_updated has been read by lazyDownloadedState.
	 */
	final public boolean isDownloaded() {
	   return (this._lastDownloadedDate > 0);
	}
	final public boolean isSynchronized() {
	   // Compares the stored download time with the trip's time_updated. A stored 1000 against
	   // 1200 gives false; 1200 or more gives true.
	   return (this._lastDownloadedDate >= this._timeUpdated);
	}
	   
	/**
	 * If nothing is stored or the stored value is not an object, the current value stays. A stored
	 * object without time_updated sets 0, which reads as not downloaded.
	 */
	final public void lazyDownloadedState(G3MContext context) {
	   JSONBaseObject jsbo = EvvovioObject.readById(context, this._completeTripDownloadedURL);
	   if (jsbo != null) {
	      final JSONObject jsonObj = jsbo.asObject();
	      if (jsonObj != null) {
	         // The value is truncated to int, matching the int written by getJSONDownloadedState.
	         this._lastDownloadedDate =  (int)jsonObj.getAsNumber("time_updated", 0);
	      }
	   }
	}
	
    /**
     * Persists only. _lastDownloadedDate in memory changes on the next lazyDownloadedState call.
     */
    final public void updateDownloadedState(G3MContext context) {
       EvvovioObject.saveById(context, this._completeTripDownloadedURL, getJSONDownloadedState());
    }
    
    /**
     * Produces e.g. {"time_updated":1234}. The key must match the one read in lazyDownloadedState
     * here and in RelatedTrip, which keeps the same guide's state under the same storage id.
     */
    final public String getJSONDownloadedState() {
       final IStringBuilder sb = IStringBuilder.newStringBuilder();
       sb.addString("{");
       sb.addString("\"time_updated\":");
       sb.addInt(this._timeUpdated);
       sb.addString("}");
       // The string is taken before dispose, so it remains valid after the builder is released.
       final String jsontrip =  sb.getString();
       if (sb != null) {
          sb.dispose();
       }
       return jsontrip;
    }
}
