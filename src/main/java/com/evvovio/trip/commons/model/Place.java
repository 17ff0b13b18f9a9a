/*
 * Models one place parsed from a JSON object: its position, title, joined description text,
 * pictures, sample publication id, and two collections that are filled later, photos and
 * publications. parse checks the required keys and builds a Place through one of the private
 * constructors. lazyPhotos and lazyPublications send a download request with a
 * PacketDownloadListener bound to this object. onPacketDownloaded then parses the reply and hands
 * the result to setPhotos or setPublications. Those setters replace the held list and notify the
 * single PlaceChangedListener, which is the only way callers learn that new data has arrived.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.AppEnvironment;
import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;
import com.evvovio.trip.commons.downloadlistener.PacketDownloadListener;
import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.listener.PacketDownloadedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.alnezo.mobile.generated.Angle;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.JSONString;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class Place extends EvvovioObject implements PacketDownloadedListener{

	/**
	 * Private aliases of the format constants, compared against the parsed format in parse to pick
	 * a constructor.
	 */
	private static final Format_Type formatMin = Format_Type.MIN;
	private static final Format_Type formatGeneral = Format_Type.GENERAL;
	private static final Format_Type formatExtended = Format_Type.EXTENDED;
	/**
	 * Public shorthands for the place types, so callers can compare getPlaceType() results without
	 * naming Place_Type.
	 */
	public static final Place_Type hotel = Place_Type.HOTEL;
	public static final Place_Type poi = Place_Type.PLACE;
	public static final Place_Type restaurant = Place_Type.RESTAURANT;
	public static final Place_Type none = Place_Type.NONE_PLACE_TYPE;

	public final String getTitle(){
		return _title;
	}
	public final String getIntroDescription(){
		return _introDescription;
	}
	public final int getSamplePublicationId(){
		return _samplePublicationId;
	}
	/**
	 * The argument must be non-null, because its id is read. The publication is stored only when
	 * its id equals the one taken from "sample_comment_id". On a mismatch a warning is logged and
	 * any earlier sample publication is kept.
	 */
	public final void setSamplePublication(Publication samplePublication) {
		if(samplePublication.getId() == getSamplePublicationId()){
			_samplePublication = samplePublication;
		}
		else{
			ILogger.instance().logWarning("Place::Publication id doesn't match _samplePublicationId");
		}
	}
	public final Geodetic2D getPosition() {
		return _position;
	}
	/**
	 * Setting _publicationsLazy to true marks the publications as loaded; lazyPublications reads
	 * it that way. The old entries are disposed before the list is cleared, so nothing else should
	 * keep using them. The new elements are copied into the existing list, which is then sorted by
	 * source, and the listener is told this place changed.
	 */
	public final void setPublications(ArrayList<Publication> publications) {
		this._publicationsLazy = true;

		final int sizeOrigin = _publications.size();
		for(int i=0; i<sizeOrigin; i++){
			final Publication aux = _publications.get(i);
			if(aux != null) aux.dispose();
		}

		_publications.clear();
		final int size = publications.size();
		for(int i=0; i<size; i++){
			_publications.add(publications.get(i));
		}
		sortPublications(_publications);

		if(_placeChangedListener != null){
			_placeChangedListener.onPlaceChanged(getId());
		}
	}
	public final ArrayList<Publication> getPublications() {
		return _publications;
	}
	
	public final Place_Type getPlaceType(){
		return _placeType;
	}
	public final URL getUrl() {
		return _url;
	}
		
	/**
	 * Sorts in place. Evvovio (source 0) always goes first, and the other sources follow from highest to
	 * lowest: sources 3, 0, 5 come out as 0, 5, 3. Equal sources compare as 0, so their order is
	 * left as Collections.sort keeps it.
	 */
	public final void sortPublications(ArrayList<Publication> publications){
		Collections.sort(publications, new Comparator<Publication>() {
		   @Override
		   public int compare(Publication c0, Publication c1) {
			   final int source0 = c0.getSource();
			   final int source1 = c1.getSource();
			   
			   int result = 0;
			   
			   if (source0 != source1){
				   if(source0 == Publication.Evvovio){
					   result = -1;
				   }
				   else if(source1 == Publication.Evvovio){
					   result = 1;
				   }
				   else if(source0 < source1){
					   result = 1;
				   }
				   else if(source0 > source1){
					   result = -1;
				   }
			   }
			
			   return result;
		   }
		});		
	}
	
	/**
	 * When publications are already loaded and the list is not empty, the listener is notified at
	 * once so cached data can be shown. A new request is still sent afterwards, and its reply
	 * calls setPublications again. Otherwise the loaded flag is cleared until a reply or an error
	 * sets it.
	 */
	public final void lazyPublications(G3MContext context, URL externalURL){
		if (isPublicationsLazy() && _publications.size() > 0){
			if(_placeChangedListener != null){
				_placeChangedListener.onPlaceChanged(getId());
			}
		}
		else { 
			_publicationsLazy = false;
		}
		
		// A null URL sends no request. Instead, an empty list is installed through
		// setPublications, which still marks the publications loaded and notifies the listener.
		if(!externalURL.isNull()){
			final boolean readFromCache = true;
			
			// The reply goes to a PacketDownloadListener tagged with the publications packet type,
			// which routes it back into onPacketDownloaded on this object. The values 10000L, a
			// 90-minute interval and readFromCache set to true are passed through to the
			// downloader unchanged.
			context.getDownloader()
            .requestBuffer(
                    externalURL, 
                    10000L, 
                    TimeInterval.fromMinutes(90.0),
                    readFromCache,
                    new PacketDownloadListener(context, EvvovioAPI.packetPlaceGetPublications, this),
                    true);
		}
		else{
			final ArrayList<Publication> comments = new ArrayList<Publication>();
			
			this.setPublications(comments);
		}
	}
	public final ArrayList<Image> getPictures(){
		return _pictures;
	}
	/**
	 * An index at or past the end gives null instead of throwing. A negative index still reaches
	 * ArrayList.get and throws.
	 */
	public final Image getPicture(int i){
		return _pictures.size() > i ? _pictures.get(i) : null;
	}
	
	/**
	 * This works the same way as setPublications, except that photos are not sorted. The old Photo
	 * entries are disposed, the new ones are copied in, the loaded flag is set, and the listener
	 * is notified.
	 */
	public final void setPhotos(ArrayList<Photo> photos){
		this._photosLazy = true;
		
		final int sizeOrigin = _photos.size();
		for(int i=0; i<sizeOrigin; i++){
			final Photo aux = _photos.get(i);
			if(aux != null) aux.dispose();
		}
		
		_photos.clear();
		final int size = photos.size();
		for(int i=0; i<size; i++){
			_photos.add(photos.get(i));
		}
		
		if(_placeChangedListener != null){
			_placeChangedListener.onPlaceChanged(getId());
		}
	}
	public final boolean isPhotosLazy(){
		return _photosLazy;
	}
	public final ArrayList<Photo> getPhotos(){
		return _photos;
	}
	public final boolean isPublicationsLazy(){
		return _publicationsLazy;
	}
	/**
	 * This follows the same flow as lazyPublications, using the photos list, the photos flag and
	 * the pictures packet type.
	 */
	public final void lazyPhotos(G3MContext context, URL externalURL){
		if (isPhotosLazy() && _photos.size() > 0){
			if(_placeChangedListener != null){
				_placeChangedListener.onPlaceChanged(getId());
			}
		}
		else {
			_photosLazy = false;
		}
		
		if(!externalURL.isNull()){
			final boolean readFromCache = true;
			
			context.getDownloader()
            .requestBuffer(
                    externalURL, 
                    10000L, 
                    TimeInterval.fromMinutes(90.0),
                    readFromCache,
                    new PacketDownloadListener(context, EvvovioAPI.packetPlaceGetPictures, this),
                    true);
		}
		else{
			final ArrayList<Photo> photos = new ArrayList<Photo>();
			
			this.setPhotos(photos);
		}
	}
	
    /**
     * Handles both download packet types. A reply is acted on only when its status maps to SUCCESS
     * and it has a "result" object; a failed status is handled as a download error.
     */
    @Override
    public final void onPacketDownloaded(G3MContext context, URL url, String packetType, IByteBuffer buffer, GetEvvovioObjectListener listener)
    {
		// Passed to the parser as its second argument.
		final boolean nullAsObject = false;

    	final IJSONParser iJsonP = IJSONParser.instance();
    	final JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
    	// jsonObj stays null when the parser returns null, and then nothing below runs.
    	final JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		
    	final ILogger log = ILogger.instance();
    	
		if(jsonObj != null){
			log.logInfo(jsonObj.description());
			
			final JSONNumber jsStatus = jsonObj.getAsNumber("status");
			if(jsStatus != null){
				// The JSON status is shifted up by one before it is mapped, so a status of 0 in
				// the reply is looked up as 1 in Response_Status.
				final int status = (int) jsStatus.value() + 1;
				
				final Response_Status success = Response_Status.SUCCESS;
				
				final Response_Status response_status = Response_Status.forValue(status);
				if(response_status == success){
					final JSONObject jsResult = jsonObj.getAsObject("result");
					
					if(jsResult != null){
						// A pictures reply is read straight from "result.list", with no
						// package_type check, and the method returns here. Entries that
						// Photo.parse rejects are dropped. If "list" is missing, nothing changes
						// and the listener is not called.
						if(packetType.equals(EvvovioAPI.packetPlaceGetPictures)){
							final JSONArray jslist = jsResult.getAsArray("list");
			        		if(jslist != null){
			    				final ArrayList<Photo> photos =  new ArrayList<Photo>();
			    				int numElements = jslist.size();
			    				for(int i=0; i<numElements; i++){
			    					final Photo picture = Photo.parse(jslist.getAsObject(i));
			    					if(picture != null){
			    						photos.add(picture);
			    					}
			    				}

			    				// The raw result object is saved under the place_photos key built
			    				// from this place's id, before the photos are installed.
			    				EvvovioObject.saveById(context, _placePhotosURL, jsResult);
			    				
			    				setPhotos(photos);
			    			}
							return;
						}

						// Other packet types are used only when the reply echoes the requested
						// type in "package_type". A mismatch, or a missing "header", is ignored
						// without logging.
						final String jsPackageType = jsResult.getAsString("package_type", "");
						
						if(packetType.equals(jsPackageType)){
							final JSONObject jsheader = jsResult.getAsObject("header");
							
							if(jsheader != null){
								if(packetType.equals(EvvovioAPI.packetPlaceGetPublications)){
									// The authors map is keyed by string user id, and
									// parseComments uses it to attach author details to each
									// comment.
									final HashMap<String, AuthorComment> authors = parseAuthorsFromObject(jsheader.getAsObject("users"));
									
									final ArrayList<Publication> comments = parseComments(jsheader.getAsObject("comments"), authors);
									
									// The comments are cached as a JSON string in the form
									// {"comments":[...]}, under the place_comments key for this
									// id.
									EvvovioObject.saveById(context, _placeCommentsURL, this.toJSONString(comments));
									
									setPublications(comments);
								}
								else if(packetType.equals(EvvovioAPI.packetPlaceGetPictures)){
									this._picturesLazy = true;
								}
							}
						}
					}
				}
				else{
					// A status that is not SUCCESS is reported as a download error. The reply's
					// "message" is used when present, and a fixed text otherwise.
					final JSONString jsMessage = jsonObj.getAsString("message");
					final String error = (jsMessage != null) ? jsMessage.value() : "Incorrect Response: 'message' is null";
					onPacketDownloadError(url, error);
				}
			}
    	}
		
		if (jsonObj != null) jsonObj.dispose();
    }

	/**
	 * Both loaded flags are set, whichever packet failed, and the listener is notified, so a
	 * waiting view stops waiting and shows whatever lists are currently held.
	 */
	@Override
	public final void onPacketDownloadError(URL url, String error){
		_photosLazy = true;
		_publicationsLazy = true;
		if(_placeChangedListener != null){
			_placeChangedListener.onPlaceChanged(getId());
		}
	}

	/**
	 * This short form leaves email, address, postal code and phone empty and the URL null. The
	 * base object gets a place URL from the id, and the photo and comment cache keys are built
	 * from the same id. buildPlaceUrl runs last because it reads getId(), which needs super to
	 * have run. The list arguments replace the field initializers, which run first.
	 */
	private Place (int                            id,
			       Format_Type                    format,
			       Geodetic2D                     position,
			       int                            parentPlaceId,
			       Place_Type                     placeType,
			       String                         title, 
			       String                         introDescription,
			       boolean                        picturesLazy,
			       java.util.ArrayList<Image>     pictures,
			       java.util.ArrayList<Photo>     photos,
			       int                            samplePublicationId,
			       boolean                        publicationsLazy,
				   java.util.ArrayList<Publication> publications)
	{
		super(id, new URL("place://" + IStringUtils.instance().toString(id)));
		_format = format;
		_position = position;
		_parentPlaceId = parentPlaceId;
		_placeType = placeType;
		_title = title;
		_introDescription = introDescription;
		_picturesLazy = picturesLazy;
		_pictures = pictures;
		_photos = photos;
		_samplePublicationId = samplePublicationId;
		_publicationsLazy = publicationsLazy;
		_publications = publications;
		
		_email="";
		_address="";
		_postalCode="";
		_phone="";
		_phonePrefix="";
		_url=URL.nullURL();
		
		_placePhotosURL = new URL("place_photos://" + IStringUtils.instance().toString(id));
		_placeCommentsURL = new URL("place_comments://" + IStringUtils.instance().toString(id));
		_placeChangedListener = null;
		buildPlaceUrl();
	}
	/**
	 * This long form also stores the contact fields and URL given by the caller. When the
	 * publications arrive marked as loaded, they are sorted by source right away, matching what
	 * setPublications does.
	 */
	private Place (int                            id,
		       Format_Type                    format,
		       Geodetic2D                     position,
		       int                            parentPlaceId,
		       Place_Type                     placeType,
		       String                         title, 
		       String                         introDescription,
		       boolean                        picturesLazy,
		       java.util.ArrayList<Image>     pictures,
		       java.util.ArrayList<Photo>     photos,
		       int                            samplePublicationId,
		       boolean                        publicationsLazy,
			   java.util.ArrayList<Publication> publications,
			   Place_Category                 placeCategory,
			   String                         email,
			   String                         address,
			   String                         postalCode,
			   String                         phone,
			   String                         phonePrefix,
			   URL                            url)
	{
		super(id, new URL("place://" + IStringUtils.instance().toString(id)));
		_format = format;
		_position = position;
		_parentPlaceId = parentPlaceId;
		_placeType = placeType;
		_title = title;
		_introDescription = introDescription;
		_picturesLazy = picturesLazy;
		_pictures = pictures;
		_photos = photos;
		_samplePublicationId = samplePublicationId;
		_publicationsLazy = publicationsLazy;
		_publications = publications;
	
		_email = email;
		_address = address;
		_postalCode = postalCode;
		_phone = phone;
		_phonePrefix = phonePrefix;
		_url = url;
		
		_placePhotosURL = new URL("place_photos://" + IStringUtils.instance().toString(id));
		_placeCommentsURL = new URL("place_comments://" + IStringUtils.instance().toString(id));
		_placeChangedListener = null;
		buildPlaceUrl();
		
		if(_publicationsLazy) sortPublications(_publications);
	}

	/**
	 * Stored as given by parse and written out as "format" in toJSONString.
	 */
	private Format_Type _format;
	/**
	 * Writes only format, id, type, parent_place_id, the escaped title, lat, lng, the pictures
	 * array and sample_comment_id. The description, photos, publications and contact fields are
	 * left out. The result is also logged.
	 */
	@Override
	public final String toJSONString(){
		final IStringBuilder sb = IStringBuilder.newStringBuilder();
		sb.addString("{");
		
		//format
		sb.addString("\"format\":");
		sb.addInt(_format.getValue());
		
		//id
		sb.addString(",\"id\":");
		sb.addInt(getId());
		
		//type place
		sb.addString(",\"type\":");
		sb.addInt(_placeType.getValue());
		
		//parent place id
		sb.addString(",\"parent_place_id\":");
		sb.addInt(_parentPlaceId);
		
		//title
		sb.addString(",\"title\":\"" + IJSONParser.escapeHtmlText(_title) + "\"");
		
		//latitud
		sb.addString(",\"lat\":");
		sb.addDouble(_position._latitude._degrees);
		
		//longitude
		sb.addString(",\"lng\":");
		sb.addDouble(_position._longitude._degrees);
		
		//pictures
		sb.addString(",\"pictures\":[");		
		// The first element gets no leading comma, so two pictures produce [a,b] and an empty list
		// produces [].
		boolean firstPicture = true;
		final int sizePictures = getPictures().size();
		for (int i = 0; i < sizePictures; i++) {
			if (firstPicture) {
				firstPicture = false;
			}
			else {
				sb.addString(",");
			}
            final Image picture = getPictures().get(i);
			sb.addString(picture.toJSONString());
		}
		sb.addString("]");
		
		//sample comment id
		sb.addString(",\"sample_comment_id\":");
		sb.addInt(_samplePublicationId);
		sb.addString("}");
		
		final String json = sb.getString();
		if (sb != null) sb.dispose();

		ILogger.instance().logInfo(json);
		
		return json;
	}
	
	/**
	 * Serializes each publication with its own toJSONString inside a single "comments" array. This
	 * is the string cached after a publications download.
	 */
	public final String toJSONString(ArrayList<Publication> comments){
		final IStringBuilder sb = IStringBuilder.newStringBuilder();
		sb.addString("{\"comments\":[");
		
		boolean firstComment = true;
		final int sizeComments = comments.size();
		for (int i = 0; i < sizeComments; i++) {
			if (firstComment) {
				firstComment = false;
			}
			else {
				sb.addString(",");
			}
            final Publication publication = comments.get(i);
			sb.addString(publication.toJSONString());
		}
		sb.addString("]");
		sb.addString("}");
		final String json = sb.getString();
		if (sb != null) sb.dispose();

		ILogger.instance().logInfo(json);
		
		return json;
	}

	/**
	 * Disposes the position, every non-null picture and every non-null publication, then the base
	 * object. Photos are not released in this method.
	 */
	@Override
	public void dispose()
	{
		if(_position != null){
			_position.dispose();
		}

		final int sizePictures = this.getPictures().size();
		for(int i=0; i<sizePictures; i++){
			final Image picture = this.getPictures().get(i);
			if(picture != null) picture.dispose();
		}
		
		final int sizeComments = this.getPublications().size();
		for(int i=0; i<sizeComments; i++){
			final Publication publication = this.getPublications().get(i);
			if(publication != null) publication.dispose();
		}

		super.dispose();
	}

	/**
	 * Returns null when the input is null, when id, format or type is missing, or when lat or lng
	 * is missing. The value -1 is the marker for a missing field, so a real id, format or type of
	 * -1 is also rejected. For positions, -1000 is the marker, which lies outside any valid
	 * latitude or longitude. Missing parent id, title, description parts and sample comment id
	 * only log warnings.
	 */
	public static Place parse(final JSONObject jsonObj){
		if(jsonObj != null){
			final ILogger log = ILogger.instance();
			
			final int id = (int) jsonObj.getAsNumber("id", -1);
			if(id == -1){ log.logError("Place::id is missing"); return null; }
			
			final int formatValue = (int) jsonObj.getAsNumber("format", -1);
			if(formatValue == -1){ log.logError("Place::format is missing"); return null; }
			
			final int placeTypeValue = (int) jsonObj.getAsNumber("type", -1);
			if(placeTypeValue == -1){ log.logError("Place::placeType is missing"); return null; }
			
			final Format_Type format = Format_Type.forValue(formatValue);
			final Place_Type placeType = Place_Type.forValue(placeTypeValue);
				
			final double lat = jsonObj.getAsNumber("lat", -1000);
			final double lng = jsonObj.getAsNumber("lng", -1000);
			if(lat == -1000 || lng == -1000){ log.logError("Place::position is missing"); return null; }
			
			final Geodetic2D position = new Geodetic2D( Angle.fromDegrees(lat), Angle.fromDegrees(lng) );
			
			final int parentPlaceId = (int) jsonObj.getAsNumber("parent_place_id", -1);
			if(parentPlaceId == -1){ log.logWarning("Place::parentPlaceId is missing"); }
			
			final String title = jsonObj.getAsString("title", "");
			if("".equals(title)){ log.logWarning("Place::title is missing"); }
			
			// The intro, wide and extra texts are joined, with a newline before wide and before
			// extra. The newline is added even when intro is empty. For example, an empty intro,
			// wide "A" and extra "B" give "\nA\nB".
			final String description;
			final JSONObject descriptionjs = jsonObj.getAsObject("description");
			if(descriptionjs != null){
				final IStringBuilder isb = IStringBuilder.newStringBuilder();
				final String introDescription = descriptionjs.getAsString("intro", "");
				if("".equals(introDescription)){log.logWarning("Place::description-intro is missing");}
				else{
					isb.addString(introDescription);
				}
				
				final String wide = descriptionjs.getAsString("wide", "");
				if("".equals(wide)){ log.logWarning("Place::description-wide is missing");}
				else{
					isb.addString("\n");
					isb.addString(wide);
				}
				
				final String extra = descriptionjs.getAsString("extra", "");
				if("".equals(extra)){ log.logWarning("Place::description-extra is missing");}
				else{
					isb.addString("\n");
					isb.addString(extra);
				}
				
				description = isb.getString();
				if (isb != null) isb.dispose();
			}
			else{
				log.logWarning("Place::description is missing");
				description = "";
			}
		
			// picturesLazy becomes true whenever a "pictures" array exists, even an empty one.
			// Entries that Image.parse rejects are skipped.
			boolean picturesLazy = false;
			final ArrayList<Image> pictures =  new ArrayList<Image>();
			final JSONArray jspictures = jsonObj.getAsArray("pictures");
			if(jspictures != null){
				picturesLazy = true;
				
				final int size = jspictures.size();
				for(int i=0; i<size; i++){
					final Image image = Image.parse(jspictures.getAsObject(i));
					if(image != null){
						pictures.add(image);
					}
				}
			}
			
			final int sample_comment_id = (int) jsonObj.getAsNumber("sample_comment_id", -1);
			if(sample_comment_id == -1){ log.logWarning("Place::sample_comment_id is missing"); }
			
			
			// The same rule applies to "comments": an array present marks the publications loaded,
			// and the long constructor then sorts them.
			boolean publicationsLazy = false;
			final ArrayList<Publication> publications =  new ArrayList<Publication>();
			final JSONArray jscomments = jsonObj.getAsArray("comments");
			if(jscomments != null){
				publicationsLazy = true;
				
				final int size = jscomments.size();
				for(int i=0; i<size; i++){
					final Publication publication = Publication.parse(jscomments.getAsObject(i));
					if(publication != null){
						publications.add(publication);
					}
				}
			}
			
			// The minimal, general and extended formats all build through the short constructor
			// with an empty photo list. Any other format logs a warning, and the method falls
			// through to return null.
			if(format == formatMin || format == formatGeneral){		
				return new Place(id, format, position, parentPlaceId, placeType, title, description, picturesLazy,
						pictures, new ArrayList<Photo>(), sample_comment_id, publicationsLazy, publications);
			}
			else if(format == formatExtended){
				return new Place(id, format, position, parentPlaceId, placeType, title, description, picturesLazy,
						pictures, new ArrayList<Photo>(), sample_comment_id, publicationsLazy, publications);
			}
			else{
				log.logWarning("Place::format incorrect: %i", formatValue);
			}
		}
		return null;
	}
	
	/**
	 * Iterates the object's keys in the order keys() gives. No sorting happens here;
	 * setPublications does that afterwards. An author id of -1 means no author to link. Otherwise
	 * the author is found by the string form of the id, which must match the getStrId key used
	 * when the map was built. Comments with no matching author are kept without author details.
	 * Entries that fail to parse are logged and dropped, and a null input gives an empty list.
	 */
	public final ArrayList<Publication> parseComments(JSONObject jscomments, HashMap<String, AuthorComment> authors){
		final ILogger log = ILogger.instance();
		final ArrayList<Publication> comments = new ArrayList<Publication>();
		if(jscomments != null){
        	final ArrayList<String> keys = jscomments.keys();
        	
        	
        	final int sizeKeys = keys.size();
        	for(int i=0; i<sizeKeys; i++){
            	final Publication aux = Publication.parse(jscomments.getAsObject(keys.get(i)));
        		if(aux != null){
        			
        			if(aux.getAuthorUserId() != -1){
        				final AuthorComment author = authors.get(IStringUtils.instance().toString(aux.getAuthorUserId()));
        				if(author != null){
        					aux.lazyUser(author.getId(), author.getName(), author.getUserName(), author.getUserIconURL());
        				}
        			}
        			
        			comments.add(aux);
        		}
        		else{
        			log.logError("This comment is NULL: " + keys.get(i));
        		}
        	}
		}
		else{
			log.logWarning("There aren't comments: comments is NULL");
		}
		return comments;
	}
	
	/**
	 * This is the array form of comment parsing. It does no author linking, so author details are
	 * filled in only by the object form.
	 */
	public final ArrayList<Publication> parseComments(JSONArray jscomments){
		final ILogger log = ILogger.instance();
		final ArrayList<Publication> comments = new ArrayList<Publication>();
		if(jscomments != null){
        	
        	
        	final int numComments = jscomments.size();
        	for(int i=0; i<numComments; i++){
            	final Publication aux = Publication.parse(jscomments.get(i).asObject());
        		if(aux != null){
        			comments.add(aux);
        		}
        		else{
        			log.logError("This comment is NULL");
        		}
        	}
		}
		else{
			log.logWarning("There aren't comments: comments is NULL");
		}
		return comments;
	}
	
	/**
	 * Each element is converted with asObject and parsed as an Image. Failures are logged and
	 * skipped, and a null array gives an empty list.
	 */
	public final ArrayList<Image> parsePictures(JSONArray jsphotos){
		final ILogger log = ILogger.instance();
		final ArrayList<Image> list =  new ArrayList<Image>();
		if(jsphotos != null){
			
			int numElements = jsphotos.size();
			for(int i=0; i<numElements; i++){
				final Image aux = Image.parse(jsphotos.get(i).asObject());
				if(aux != null){
					list.add(aux);
				}
				else{
					log.logError("This photo is NULL");
				}
			}
		}
		else{
			log.logWarning("There aren't photos: photos is NULL");
		}
		return list;
	}
	/**
	 * This works the same way as parsePictures but produces Photo objects. It is the element
	 * parser that matches the pictures download reply.
	 */
	public final ArrayList<Photo> parsePhotos(JSONArray jsphotos){
		final ILogger log = ILogger.instance();
		final ArrayList<Photo> list =  new ArrayList<Photo>();
		if(jsphotos != null){
			
			int numElements = jsphotos.size();
			for(int i=0; i<numElements; i++){
				final Photo aux = Photo.parse(jsphotos.get(i).asObject());
				if(aux != null){
					list.add(aux);
				}
				else{
					log.logError("This photo is NULL");
				}
			}
		}
		else{
			log.logWarning("There aren't photos: photos is NULL");
		}
		return list;
	}
	
	/**
	 * Keys of the "users" object are only used to read each entry. The map key is the parsed
	 * author's getStrId, so two entries with the same id leave the later one in the map.
	 */
	public final HashMap<String, AuthorComment> parseAuthorsFromObject(JSONObject jsusers){
		final ILogger log = ILogger.instance();
		final HashMap<String, AuthorComment> authors = new HashMap<String, AuthorComment>();
		if(jsusers != null){
        	final ArrayList<String> keys = jsusers.keys();
        	
        	final int sizeKeys = keys.size();
        	for(int i=0; i<sizeKeys; i++){
        		final JSONObject jsuser = jsusers.getAsObject(keys.get(i));
            	final AuthorComment aux = AuthorComment.parse(jsuser);
        		if(aux != null){
            		authors.put(aux.getStrId(), aux);
        		}
        		else{
        			log.logError("This author is NULL: " + keys.get(i));
        		}
        	}
		}
		else{
			log.logWarning("There aren't authors: users is NULL");
		}
		return authors;
	}
	
	/**
	 * This is the array form of parseAuthorsFromObject. It uses the same getStrId keys and the
	 * same rule that a later duplicate wins.
	 */
	public final HashMap<String, AuthorComment> parseAuthorsFromArray(JSONArray jsauthors){
		final ILogger log = ILogger.instance();
		final HashMap<String, AuthorComment> authors = new HashMap<String, AuthorComment>();
		if(jsauthors != null){
			final int numAuthors = jsauthors.size();
        	for(int i=0; i<numAuthors; i++){
        		final JSONObject jsauthor = jsauthors.getAsObject(i);
            	final AuthorComment aux = AuthorComment.parse(jsauthor);
        		if(aux != null){
            		authors.put(aux.getStrId(), aux);
        		}
        		else{
        			log.logError("This author is NULL");
        		}
        	}
		}
		else{
			log.logWarning("There aren't authors: users is NULL");
		}
		return authors;
	}
	
	/**
	 * These three flags mean the data is present, not that it still needs loading. The setters and
	 * the error handler set them to true, and the lazy loaders clear them when no data is held
	 * yet.
	 */
	private boolean _picturesLazy;
	private boolean _publicationsLazy;
	private boolean _photosLazy;
	private final int _parentPlaceId;
	private final int _samplePublicationId;
	private final Geodetic2D _position;
	private Place_Type _placeType;
	private Place_Category _placeCategory;

	private final String _title;
	private final String _introDescription;
	private final String _email;
	private final String _address;
	private final String _postalCode;
	private final String _phone;
	private final String _phonePrefix;
	private final URL _url;
	
    /**
     * Cache keys for downloaded photos and comments, built from the place id in the constructors.
     */
    private final URL _placePhotosURL;
    private final URL _placeCommentsURL;
    private String _builtPlaceUrl;
	
	/**
	 * The initial empty lists are replaced by the constructor arguments. The setters clear and
	 * refill these same list objects, so callers holding the references see the changes.
	 */
	private ArrayList<Publication> _publications = new ArrayList<Publication>();
	private Place _parentPlace;
	private PlaceChangedListener _placeChangedListener;
	
	private ArrayList<Image> _pictures = new ArrayList<Image>();
	private ArrayList<Photo> _photos = new ArrayList<Photo>();
	private Publication _samplePublication = null;
	
	/**
	 * Only one listener is held. A new one replaces the previous one, and passing null stops
	 * notifications from the setters, lazy loaders and error handler.
	 */
	public final void setPlaceChangedListener(PlaceChangedListener placeChangedListener){
		if(this._placeChangedListener != null){
			this._placeChangedListener = null;
		}
		this._placeChangedListener = placeChangedListener;
	}
	public final PlaceChangedListener getPlaceChangedListener(){
		return this._placeChangedListener;
	}
	
	/**
	 * Builds a web address whose subdomain is the current language code, followed by a hash-bang
	 * path. The path uses "lugar/" when the language is "es" and "place/" otherwise, then the id,
	 * so id 42 in English ends with "place/42". It runs at construction, so a later language
	 * change shows up only if this method is called again.
	 */
	public final void buildPlaceUrl(){
		final IStringBuilder ib = IStringBuilder.newStringBuilder();
		ib.addString("http://");
		ib.addString(AppEnvironment.instance().getEvvovioLanguage());
		ib.addString(".tripguide.example/#!");
		if(AppEnvironment.instance().getEvvovioLanguage().equals("es")){
			ib.addString("lugar/");
		}
		else{
			ib.addString("place/");
		}
		ib.addInt(getId());
		_builtPlaceUrl = ib.getString();
		if(ib != null) ib.dispose();
	}
	public final String getBuiltPlaceUrl(){
		return _builtPlaceUrl;
	}
}
