package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.downloadlistener.PlaceGetDownloadListener;
import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.listener.PacketDownloadedListener;
import com.evvovio.trip.commons.listener.PlaceOfTripElementLoadedListener;

import org.alnezo.mobile.generated.BSONParser;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IByteBufferResult;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class TripElement implements GetEvvovioObjectListener{
	/**
	 * Short aliases for the enum values, compared by identity in parse, getPlaceURL and lazyPlace.
	 */
	final public static TripElement_Type TE_PLACE   = TripElement_Type.TYPE_PLACE;
	final public static TripElement_Type TE_NOTE    = TripElement_Type.TYPE_NOTE;
	final public static TripElement_Type TE_MEMENTO = TripElement_Type.TYPE_MEMENTO;
	
	final private int _id;
	final private int _tripId;
	final private String _lastChangeTimestamp;
	private TripElement_Type _tripElementType;
	final private int _ownerUserId;
	final private int _placeId;
	final private String _noteText;
	final private int _parentTripElementId;
	final private int _dayOffset;
	final private int _nextID;	
	
	private Invitation_Status _invitationStatus;
	/**
	 * Set to the null URL here and not reassigned in this class, so the isNull test in getPlaceURL
	 * passes for every place element.
	 */
	private URL _urlPlace;
	private Place _place;
	private PlaceOfTripElementLoadedListener _placeOfTripElementLoadedListener;
	
	private TripElement(int id, int tripId, String lastChangeTimestamp, TripElement_Type tripElementType, int ownerUserId, int placeId,
			String noteText, int parentTripElementId, int dayOffset, int nextID) {
		this._id = id;
		this._tripId = tripId;
		this._lastChangeTimestamp = lastChangeTimestamp;
		this._tripElementType = tripElementType;
		this._ownerUserId = ownerUserId;
		this._placeId = placeId;
		this._noteText = noteText;
		this._parentTripElementId = parentTripElementId;
		this._urlPlace = URL.nullURL();
		this._place = null;
		this._placeOfTripElementLoadedListener = null;
		this._dayOffset = dayOffset;
		this._nextID = nextID;
	}
    
    /**
     * Disposes the held Place and drops the listener reference without disposing the listener.
     */
    @Override
    public void dispose() {
       if (_place != null) {
          _place.dispose();
       }
       if (_placeOfTripElementLoadedListener != null) {
          _placeOfTripElementLoadedListener = null;
       }
    }
	
	/**
	 * Returns null only for a null object, a missing trip_id or an empty type. A missing id
	 * silently becomes -1.
	 */
	public static TripElement parse(JSONObject jsonObj) {
		if (jsonObj == null)
			return null;

		ILogger log = ILogger.instance();

		final int id;
		id = (int)jsonObj.getAsNumber("id", -1);
		
		final int trip_id;
		trip_id = (int)jsonObj.getAsNumber("trip_id", -1);
		if (trip_id == -1) {
			log.logError("TripElement::trip_id is missing");
			return null;
		}

		final int owner_id = (int)jsonObj.getAsNumber("owner_id", -1);
		
		final String type;
		type = jsonObj.getAsString("type", "");
		if ("".equals(type)) {
			log.logError("TripElement::type is missing");
			return null;
		}
		TripElement_Type tripElement_type;
		// Any type other than "place" or "note" becomes a memento; for example, "photo" yields
		// TE_MEMENTO.
		if(type.equals("place")){
			tripElement_type = TE_PLACE;
		}else if(type.equals("note")){
			tripElement_type = TE_NOTE;
		}else{
			tripElement_type = TE_MEMENTO;
		}
		
			int place_id;
			place_id = (int)jsonObj.getAsNumber("place_id", -1);
			
			
			String text;
				text = jsonObj.getAsString("text", "");

				int parent_trip_element;
				// parent_trip_element defaults to 0, while day_offset and next_element_id below
				// default to -1.
				parent_trip_element = (int)jsonObj.getAsNumber("parent_trip_element", 0);
				
				
				String last_change_timestamp;
				last_change_timestamp = jsonObj.getAsString("last_change_timestamp", "");

			
			  
			  final int dayOffset =  (int)jsonObj.getAsNumber("day_offset", -1);
			  
			  final int nextID =  (int)jsonObj.getAsNumber("next_element_id", -1);
			  
			return new TripElement(id, trip_id, last_change_timestamp, tripElement_type, owner_id, place_id, text, parent_trip_element, dayOffset, nextID);
		
	}

	
	
	final public int getID() {
		return _id;
	}
	
	
	final public int getNextID() {
		return _nextID;
	}
	
	
	final public int getDayOffset() {
		return _dayOffset;
	}
	
	final public int getParentTripElementId() {
		return _parentTripElementId;
	}
	final public String getNoteText(){
		return _noteText;
	}
	
	final public URL getPlaceURL(){
		URL urlPlace;
		if(this.getTripElementType() == TE_PLACE && _urlPlace.isNull()){
			final IStringBuilder sb = IStringBuilder.newStringBuilder();
			sb.addString("place://");
			sb.addInt(this.getPlaceId());
			urlPlace = new URL(sb.getString());
			if(sb != null)
				sb.dispose();
		}else{
			urlPlace = URL.nullURL();
		}

		return urlPlace;
		
	}

	final public TripElement_Type getTripElementType(){
		return this._tripElementType;
	}
	
	/**
	 * The previous Place is replaced without being disposed. The listener is notified even when
	 * the new place is null.
	 */
	final public void setPlace (Place place){
		this._place = place;
		if( this._placeOfTripElementLoadedListener != null ) {
			this._placeOfTripElementLoadedListener.onPlaceOfTripElementLoaded(this._place);
	    }
	}
	
	final public int  getPlaceId( ){
		return _placeId;
	}
	final public Place  getPlace( ){
		return _place;
	}
	

	/**
	 * Only one listener is kept; passing null stops further notifications.
	 */
	final public void setPlaceOfTripElementLoadedListener (PlaceOfTripElementLoadedListener placeOfTripElementLoadedListener){
		
		if(_placeOfTripElementLoadedListener != null) {
			_placeOfTripElementLoadedListener = null;
		}
		_placeOfTripElementLoadedListener = placeOfTripElementLoadedListener;
		
	}
	
	// Loads the place from local storage, falling back to downloading it from externalURL
	final public void lazyPlace(G3MContext context, URL externalURL, PacketDownloadedListener listener){
		// Non-place elements do nothing, and their listener is never called.
		if(getTripElementType() == TE_PLACE){
			if(getPlace() != null){
		         if (_placeOfTripElementLoadedListener != null) {
		        	 _placeOfTripElementLoadedListener.onPlaceOfTripElementLoaded(getPlace());
		          }
			}else{
				Place place;
				final IByteBufferResult ibb = context.getStorage().readBuffer(getPlaceURL(),true);
				// Nothing stored under the place id, so the place is downloaded instead.
				if(ibb.getBuffer() != null) {
					final boolean nullAsObject = false;
					JSONBaseObject jsbo = BSONParser.parse(ibb.getBuffer(), nullAsObject);
		           if(jsbo != null) {
			           JSONObject jsonObj = jsbo.asObject();
						// If the stored BSON root is not an object, neither a Place nor a download
						// follows, and the listener is not called.
						if (jsonObj != null) {
							place = Place.parse(jsonObj);
							if(place != null){
		  			          setPlace(place); 
			            		     
							}else{
								// A stored object that Place.parse rejects triggers the same
								// download as a missing or unreadable buffer.
								context.getDownloader().requestBuffer(externalURL, //
										10000L, // priority
										TimeInterval.fromSeconds(10.0), // timeToCache
										true, // readExpired
										new PlaceGetDownloadListener(context, listener, this), //
										true); 
							}
						}
		           }else{
					  context.getDownloader().requestBuffer(externalURL, //
							  10000L, // priority
							  TimeInterval.fromSeconds(10.0), // timeToCache
							  true, // readExpired
							  new PlaceGetDownloadListener(context, listener, this), //
							  true);  	   
		           }
				}else{
					context.getDownloader().requestBuffer(externalURL, //
							10000L, // priority
							TimeInterval.fromSeconds(10.0), // timeToCache
							true, // readExpired
							new PlaceGetDownloadListener(context, listener, this), //
							true);
				}
			}
		}
	}

	@Override
	public final void onGetEvvovioObject(EvvovioObject object) {
			// The cast assumes a Place arrives; any other EvvovioObject subtype throws
			// ClassCastException.
			setPlace((Place)object);

		
	}

	/**
	 * Errors are ignored: _place stays as it was and no listener is notified.
	 */
	@Override
	public final void onGetEvvovioObjectError(String errorDescription) {
		
	}
}
