/*
 * Builds User objects from JSON records at one of four detail levels picked by the "format" key,
 * and writes a subset of their fields back out as JSON. Each private constructor matches one level
 * and fills the fields that level lacks with empty strings, -1, false or null lists. The two parse
 * overloads share the same validation order: id, format, name, username. They differ in where the
 * id is read from and in whether a "trips" array of ids is resolved against Trip objects the
 * caller supplies. Only the token changes after construction, through setToken.
 */
package com.evvovio.trip.commons.model;

import java.util.ArrayList;

import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class User
         extends
            EvvovioObject {

   /**
    * Mutable fields are either never set in this class (_backgroundPicture, _locationPlace) or are
    * set only in the constructors (_format), or can be changed after parsing (_token); all other
    * fields are fixed at construction.
    */
   private Image        _backgroundPicture;
   private Place        _locationPlace;
   /**
    * Null until setToken is called; no constructor or parse path assigns it, and toJSONString does
    * not write it.
    */
   private String       _token;
   private Format_Type  _format;
   private final String _name;
   private final String _userName;
   private final URL    _iconUrl;
   private final String _gender;
   private final String _about;
   /**
    * -1 stands for "no location", both as the constructor default and as the parse default when
    * "location_guid" is absent.
    */
   private final int    _locationPlaceId;
   /**
    * -1 stands for "no background picture", set the same way as the location id.
    */
   private final int    _backgroundPictureId;
   private final String _birthdate;
   /**
    * Null for users built by the first constructor, an empty list for the second. For the other
    * two it is whatever list the caller passed.
    */
   private final ArrayList<User> _friends;
   /**
    * Null for the first two constructors, so getTrips returns null for users parsed at the MIN or
    * GENERAL format.
    */
   private final ArrayList<Trip> _trips;
   private final ArrayList<Place> _places;
   private final String          _email;
   private final boolean         _newsletterAgreement;
   private final boolean         _showBirthDateAgreement;
   private final boolean         _sharePicturesAgreement;

   /**
    * Minimal form used for the MIN format: only id, format, name, username and icon are real, and
    * all three lists stay null.
    */
   private User(  final int id,
                  final Format_Type format,
                  final String name,
                  final String userName,
                  final URL iconUrl) {
      super( id,
             new URL( "user://" + IStringUtils.instance().toString( id) ));
      this._format = format;
      this._name = name;
      this._userName = userName;
      this._iconUrl = iconUrl;
      this._gender = "";
      this._about = "";
      this._locationPlaceId = -1;
      this._backgroundPictureId = -1;
      this._birthdate = "";
      this._friends = null;
      this._trips =  null;
      this._places =  null;
      this._email = "";
      this._newsletterAgreement = false;
      this._showBirthDateAgreement = false;
      this._sharePicturesAgreement = false;
   }

   /**
    * GENERAL form: profile details are set and friends starts as a new empty list, but trips and
    * places stay null.
    */
   private User(  final int id,
                  final Format_Type format,
                  final String name,
                  final String userName,
                  final URL iconUrl,
                  final String gender,
                  final String about,
                  final int locationPlaceId,
                  final int backgroundPictureId,
                  final String birthdate) {
      super( id,
             new URL( "user://" + IStringUtils.instance().toString( id) ));
      this._format = format;
      this._name = name;
      this._userName = userName;
      this._iconUrl = iconUrl;
      this._gender = gender;
      this._about = about;
      this._locationPlaceId = locationPlaceId;
      this._backgroundPictureId = backgroundPictureId;
      this._birthdate = birthdate;
      this._friends = new ArrayList<User>();
      this._trips =  null;
      this._places =  null;
      this._email = "";
      this._newsletterAgreement = false;
      this._showBirthDateAgreement = false;
      this._sharePicturesAgreement = false;
   }

   /**
    * EXTENDED form: the three lists are kept by reference, so later changes the caller makes to
    * them show up in this User.
    */
   private User(  final int id,
                  final Format_Type format,
                  final String name,
                  final String userName,
                  final URL iconUrl,
                  final String gender,
                  final String about,
                  final int locationPlaceId,
                  final int backgroundPictureId,
                  final String birthdate,
                  final ArrayList<User> friends,
                  final ArrayList<Trip> trips,
                  final ArrayList<Place> places) {
      super( id,
             new URL( "user://" + IStringUtils.instance().toString( id) ));
      this._format = format;
      this._name = name;
      this._userName = userName;
      this._iconUrl = iconUrl;
      this._gender = gender;
      this._about = about;
      this._locationPlaceId = locationPlaceId;
      this._backgroundPictureId = backgroundPictureId;
      this._birthdate = birthdate;
      this._friends = friends;
      this._trips =  trips;
      this._places = places;
      this._email = "";
      this._newsletterAgreement = false;
      this._showBirthDateAgreement = false;
      this._sharePicturesAgreement = false;
   }

   /**
    * PRIVATE form, the only constructor that stores email and the three agreement flags; the other
    * constructors leave these as "" and false.
    */
   private User(  final int id,
                  final Format_Type format,
                  final String name,
                  final String userName,
                  final URL iconUrl,
                  final String gender,
                  final String about,
                  final int locationPlaceId,
                  final int backgroundPictureId,
                  final String birthdate,
                  final ArrayList<User> friends,
                  final ArrayList<Trip> trips,
                  final ArrayList<Place> places,
                  final String email,
                  final boolean newsletterAgreement,
                  final boolean showBirthDateAgreement,
                  final boolean sharePicturesAgreement) {
      super( id,
             new URL( "user://" + IStringUtils.instance().toString( id) ));
      this._format = format;
      this._name = name;
      this._userName = userName;
      this._iconUrl = iconUrl;
      this._gender = gender;
      this._about = about;
      this._locationPlaceId = locationPlaceId;
      this._backgroundPictureId = backgroundPictureId;
      this._birthdate = birthdate;
      this._friends = friends;
      this._trips =  trips;
      this._places = places;
      this._email = email;
      this._newsletterAgreement = newsletterAgreement;
      this._showBirthDateAgreement = showBirthDateAgreement;
      this._sharePicturesAgreement = sharePicturesAgreement;
   }

   /**
    * Has no body, so disposing a User releases nothing and leaves every field as it was.
    */
   @Override
   public void dispose() {

   }

   public final String getName() {
      return this._name;
   }

   public final String getUserName() {
      return this._userName;
   }

   public final URL getUserIconURL() {
      return this._iconUrl;
   }

   /**
    * Returns null when the object is null, when id, format, name or username is missing, or when
    * format 3 lacks an email; a format above 3 throws. Trips are never read here, so
    * users of format 2 and 3 get empty lists.
    */
   public static User parse( final JSONObject jsonObj) {

      if ( jsonObj == null) {
         return null;
      }
      final ILogger log = ILogger.instance();
      int id = -1;
      int format = -1;
      String name = "";
      String username = "";
      String icon_url = "";

      // A non-empty "user_id" string takes precedence over the numeric "id" key, which is only
      // read when "user_id" is absent or empty.
      final String strid = jsonObj.getAsString( "user_id", "");
      if ( "".equals( strid))
      {
         // The number is cast from double, which truncates toward zero: 17.9 becomes 17. A stored
         // id of -1 is treated the same as a missing one.
         id = (int) jsonObj.getAsNumber( "id", -1);
         if ( id == -1)
         {
            log.logError( "User::id is missing");
            return null;
         }
      }
      else
      {
         // The string is parsed as a double and then truncated, so "42.5" gives 42. This branch
         // does not compare the result against -1.
         id = (int) IStringUtils.instance().parseDouble( strid);
      }

      // The numeric value is truncated like the id, so 2.7 is read as format 2.
      format = (int) jsonObj.getAsNumber( "format", -1);
      // Only -1 is treated as missing. Any other value outside 0 to 3 makes Format_Type.forValue
      // throw.
      if ( format == -1)
      {
         log.logError( "User::format is missing");
         return null;
      }
      final Format_Type formatType = Format_Type.forValue(format);

      name = jsonObj.getAsString( "name", "");
      if ( "".equals( name))
      {
         log.logError( "User::name is missing");
         return null;
      }

      username = jsonObj.getAsString( "username", "");
      if ( "".equals( username))
      {
         log.logError( "User::username is missing");
         return null;
      }

      // The icon is optional: an absent key still yields a URL built from the empty string, rather
      // than a failed parse.
      icon_url = jsonObj.getAsString( "icon_url", "");

      // Each format has its own branch that returns directly, so the warning at the end is reached
      // only if forValue yields a constant other than these four.
      if ( formatType == Format_Type.MIN)
      {
         return new User( id, formatType, name, username, new URL( icon_url) );
      }

      if ( formatType == Format_Type.GENERAL)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1d);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date);
      }

      if ( formatType == Format_Type.EXTENDED)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         // Each parsed user gets its own new lists, so no two users share a friends, trips or
         // places list.
         final ArrayList<User> friends = new ArrayList<User>();
         final ArrayList<Trip> trips = new ArrayList<Trip>();
         final ArrayList<Place> places = new ArrayList<Place>();

         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date, friends, trips, places);
      }

      if ( formatType == Format_Type.PRIVATE)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         final ArrayList<User> friends = new ArrayList<User>();
         final ArrayList<Trip> trips = new ArrayList<Trip>();
         final ArrayList<Place> places = new ArrayList<Place>();
         // Email is checked only for PRIVATE. A missing email discards the user even though every
         // other field was read successfully.
         final String email = jsonObj.getAsString( "email", "");
         if ( "".equals( email))
         {
            log.logError( "User::email is missing");
            return null;
         }
         // Agreement flags default to false when absent, so a record without them is read as
         // having declined all three.
         final boolean newsletter_agreement = jsonObj.getAsBoolean( "newsletter_agreement", false);
         final boolean show_birth_date_agreement = jsonObj.getAsBoolean( "show_birth_date_agreement", false);
         final boolean share_pictures_agreement = jsonObj.getAsBoolean( "share_pictures_agreement", false);

         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date, friends, trips,
                          places, email, newsletter_agreement, show_birth_date_agreement,
                          share_pictures_agreement);
      }

      log.logWarning( "User::format incorrect: %i", format);
      return null;
   }

   /**
    * For the EXTENDED and PRIVATE formats, when the JSON holds a "trips" array, referencedTrips
    * must be non-null because its size is read before matching. For the other formats, or when
    * there is no "trips" array, the list is never touched.
    */
   public static User parse( final JSONObject jsonObj,
                             final ArrayList<Trip> referencedTrips) {

      if ( jsonObj == null) {
         return null;
      }
      final ILogger log = ILogger.instance();

      int id = -1;
      // Unlike the other overload, the id comes only from the "id" key: first as a string and,
      // when that yields the empty default, as a number.
      final String strid = jsonObj.getAsString( "id", "");
      if ( "".equals( strid))
      {
         id = (int) jsonObj.getAsNumber( "id", -1d);
         if ( id == -1)
         {
            log.logError( "User::id is missing");
            return null;
         }
      }
      else
      {
         id = (int) IStringUtils.instance().parseDouble( strid);
      }

      // Same rule as the other overload: only -1 counts as missing, and the value is truncated
      // from double.
      final int format = (int) jsonObj.getAsNumber( "format", -1);
      if ( format == -1)
      {
         log.logError( "User::format is missing");
         return null;
      }
      Format_Type formatType = Format_Type.forValue(format);

      final String name = jsonObj.getAsString( "name", "");
      if ( "".equals( name))
      {
         log.logError( "User::name is missing");
         return null;
      }

      final String username = jsonObj.getAsString( "username", "");
      if ( "".equals( username))
      {
         log.logError( "User::username is missing");
         return null;
      }

      final String icon_url = jsonObj.getAsString( "icon_url", "");

      if ( formatType == Format_Type.MIN)
      {
         return new User( id, formatType, name, username, new URL( icon_url) );
      }
      if ( formatType == Format_Type.GENERAL)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date);
      }
      if ( formatType == Format_Type.EXTENDED)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         final ArrayList<User> friends = new ArrayList<User>();
         final ArrayList<Trip> trips = new ArrayList<Trip>();
         final ArrayList<Place> places = new ArrayList<Place>();
         // Each trip id in the array is matched by a linear scan of referencedTrips, and only the
         // first Trip with an equal getId is added. Ids with no match are skipped, and the
         // resulting list keeps the array's order. For example, the array [5, 9] against
         // referenced trips with ids 9 and 3 yields a list holding only trip 9. An id repeated in
         // the array adds the same Trip object twice.
         final JSONArray jstrips = jsonObj.getAsArray("trips");
         if ( jstrips != null)
         {
            final int s_trips = jstrips.size();
            final int s_referencedTrips = referencedTrips.size();
            for ( int i = 0; i < s_trips; i++)
            {
               // Each array element is read as a number and truncated to int before comparison.
               final int trip_id = (int) jstrips.getAsNumber(i).value();
               for ( int j = 0; j < s_referencedTrips; j++)
               {
                  final Trip aux_trip = referencedTrips.get(j);
                  if ( trip_id == aux_trip.getId())
                  {
                     trips.add(aux_trip);
                     break;
                  }
               }
            }
         }
         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date, friends, trips, places);
      }
      if ( formatType == Format_Type.PRIVATE)
      {
         final String gender = jsonObj.getAsString( "gender", "");
         final String about = jsonObj.getAsString( "about", "");
         final int location_guid = (int) jsonObj.getAsNumber( "location_guid", -1);
         final int background_picture_id = (int) jsonObj.getAsNumber( "background_picture_id", -1);
         final String birth_date = jsonObj.getAsString( "birth_date", "");
         final ArrayList<User> friends = new ArrayList<User>();
         final ArrayList<Trip> trips = new ArrayList<Trip>();
         final ArrayList<Place> places = new ArrayList<Place>();
         // Same matching as the EXTENDED branch, done before the email check, so a missing email
         // throws away the trips already resolved.
         final JSONArray jstrips = jsonObj.getAsArray("trips");
         if ( jstrips != null)
         {
            final int s_trips = jstrips.size();
            final int s_referencedTrips = referencedTrips.size();
            for ( int i = 0; i < s_trips; i++)
            {
               final int trip_id = (int) jstrips.getAsNumber(i).value();
               for ( int j = 0; j < s_referencedTrips; j++)
               {
                  final Trip aux_trip = referencedTrips.get(j);
                  if ( trip_id == aux_trip.getId())
                  {
                     trips.add(aux_trip);
                     break;
                  }
               }
            }
         }
         // Email is required here exactly as in the other overload's PRIVATE branch.
         final String email = jsonObj.getAsString( "email", "");
         if ( "".equals( email))
         {
            log.logError( "User::email is missing");
            return null;
         }
         final boolean newsletter_agreement = jsonObj.getAsBoolean( "newsletter_agreement", false);
         final boolean show_birth_date_agreement = jsonObj.getAsBoolean( "show_birth_date_agreement", false);
         final boolean share_pictures_agreement = jsonObj.getAsBoolean( "share_pictures_agreement", false);

         return new User( id, formatType, name, username, new URL( icon_url), gender, about,
                          location_guid, background_picture_id, birth_date, friends, trips,
                          places, email, newsletter_agreement, show_birth_date_agreement,
                          share_pictures_agreement);
      }
      log.logWarning( "User::format incorrect: %i", format);
      return null;
   }

   /**
    * Returns null until setToken has been called.
    */
   public final String getToken() {
      return this._token;
   }

   public final void setToken(final String token) {
      this._token = token;
   }

   /**
    * Returns the internal list itself, not a copy, so callers that add or remove trips change this
    * user. The result is null for MIN and GENERAL users.
    */
   public final ArrayList<Trip> getTrips() {
      return this._trips;
   }

   /**
    * Writes only format, id, name, username, icon_url, gender, about, location_guid and
    * background_picture_id. String values are escaped for JSON and put between quotes. The result is
    * also logged at info level.
    */
   @Override
   public final String toJSONString() {

      IStringBuilder aSB = IStringBuilder.newStringBuilder();
      aSB.addString( "{");
      aSB.addString( "\"format\":");
      // The format is written as its numeric value, which is the same number parse reads back
      // through forValue.
      aSB.addInt( this._format.getValue());
      aSB.addString( ",\"id\":");
      aSB.addInt( this.getId());
      aSB.addString( ",\"name\":\"" + IJSONParser.escapeHtmlText(this._name) + "\"");
      aSB.addString( ",\"username\":\"" + IJSONParser.escapeHtmlText(this._userName) + "\"");
      // The "icon_url" key is left out entirely when the URL reports itself null, and is otherwise
      // written from its raw path.
      if ( !_iconUrl.isNull()) {
         aSB.addString( ",\"icon_url\":\"" + IJSONParser.escapeHtmlText(this._iconUrl._path) + "\"");
      }
      // Gender, about and the two ids are written for every format. A MIN user therefore emits "",
      // "", -1 and -1 from the constructor defaults.
      aSB.addString( ",\"gender\":\"" + IJSONParser.escapeHtmlText(this._gender) + "\"");
      aSB.addString( ",\"about\":\"" + IJSONParser.escapeHtmlText(this._about) + "\"");
      aSB.addString( ",\"location_guid\":");
      aSB.addInt( this._locationPlaceId);
      aSB.addString( ",\"background_picture_id\":");
      aSB.addInt( this._backgroundPictureId);
      aSB.addString("}");

      // The text is taken out before the builder is disposed, since it is not read from the
      // builder afterwards.
      final String json = aSB.getString();

      if (aSB != null) {
         aSB.dispose();
      }
      ILogger.instance().logInfo( json);

      return json;
   }
}
