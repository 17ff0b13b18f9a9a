/*
 * Describes a trip related to another, parsed from JSON, and tracks whether a full copy of it has
 * been stored locally. parse fills absent numbers with -1, an absent title with an empty string
 * and an absent guide position with null. The downloaded state is kept under a per-trip URL:
 * updateDownloadedState saves the trip's time_updated there, and lazyDownloadedState reads it back
 * into _lastDownloadedDate, which isDownloaded and isSynchronized compare against.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.Angle;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class RelatedTrip
{
  private final int _id;
  private final String _title;
  private final int _ownerUserId;
  private final int _duration;
  private final URL _sampleImage;
  private final int _cities;
  private final int _locations;
  private final Geodetic2D _guidePosition;
  private final int _timeCreated;
  private final int _timeUpdated;

  private final URL _completeTripDownloadedURL;
  /**
   * Starts at -1, meaning no stored state has been read; only lazyDownloadedState changes it, so
   * calling updateDownloadedState alone does not make isDownloaded true.
   */
  private int _lastDownloadedDate;

  private RelatedTrip(
                      final int id,
                      final String title,
                      final int ownerUserId,
                      final int duration,
                      final URL sampleImage,
                      final int cities,
                      final int locations,
                      final Geodetic2D guidePosition,
                      final int timeCreated,
                      final int timeUpdated)
  {

    _id = id;
    _title = title;
    _ownerUserId = ownerUserId;
    _duration = duration;
    _sampleImage = sampleImage;
    _cities = cities;
    _locations = locations;
    _guidePosition = guidePosition;
    _timeCreated = timeCreated;
    _timeUpdated = timeUpdated;
    // Key under which the downloaded state is saved and read, built from the trip id so each trip
    // has its own entry.
    _completeTripDownloadedURL = new URL("trip_downdloaded://" + IStringUtils.instance().toString(id));
    _lastDownloadedDate = -1;

  }


  /// Json parsing
  /// JSON Object
  public static RelatedTrip parse(
                                  final JSONObject jsonObj)
  {
    if (jsonObj == null)
    {
      return null;
    }

    final ILogger log = ILogger.instance();

    // A missing trip_id is not rejected here; the trip is still built, with id -1.
    final int id = (int) jsonObj.getAsNumber("trip_id", -1);

    final String title = jsonObj.getAsString("trip_title", "");
    if ("".equals(title))
    {
      log.logWarning("RelatedTrip::title is missing");
    }

    final int owner = (int) jsonObj.getAsNumber("trip_owner", -1);

    final int duration = (int) jsonObj.getAsNumber("trip_duration", -1);

    final String sample_image = jsonObj.getAsString("trip_sample_image", "");

    final int cities = (int) jsonObj.getAsNumber("cities", -1);

    final int locations = (int) jsonObj.getAsNumber("locations", -1);

    final String guideLatStr = jsonObj.getAsString("guide_lat", "");
    final String guideLngStr = jsonObj.getAsString("guide_lng", "");

    Geodetic2D guidePosition = null;
    // A guide position is built only when both the latitude and longitude strings are present;
    // either one missing leaves it null.
    if (!"".equals(guideLatStr) && !"".equals(guideLngStr))
    {
      double guideLat = IStringUtils.instance().parseDouble(guideLatStr);
      double guideLng = IStringUtils.instance().parseDouble(guideLngStr);

      guidePosition = new Geodetic2D(new Geodetic2D(Angle.fromDegrees(guideLat), Angle.fromDegrees(guideLng)));
    }

    final int time_created = (int) jsonObj.getAsNumber("time_created", -1);

    final int time_updated = (int) jsonObj.getAsNumber("time_updated", -1);

    // An absent or empty trip_sample_image becomes a null URL rather than a URL made from an empty
    // string.
    return new RelatedTrip(
        id,
        title,
        owner,
        duration,
        !"".equals(sample_image) ? new URL(sample_image) : URL.nullURL(),
        cities,
        locations,
        guidePosition,
        time_created,
        time_updated

    );
  }

  public final int getId()
  {
    return _id;
  }

  public final String getTitle()
  {
    return _title;
  }

  public final int getOwnerUserId()
  {
    return _ownerUserId;
  }

  public final int getDuration()
  {
    return _duration;
  }

  public final URL getSampleImage()
  {
    return _sampleImage;
  }

  public final int getCities()
  {
    return _cities;
  }

  public final int getLocations()
  {
    return _locations;
  }

  public final void lazyDownloadedState(final G3MContext context) {
    final JSONBaseObject jsbo = EvvovioObject.readById(context, _completeTripDownloadedURL);
    if (jsbo != null) {
      final JSONObject jsonObj = jsbo.asObject();
      if (jsonObj != null) {
        // A stored record without time_updated yields 0, which isDownloaded treats as not
        // downloaded; if nothing is stored, the previous value is kept.
        _lastDownloadedDate = (int) jsonObj.getAsNumber("time_updated", 0);
      }
    }
  }

  public final void updateDownloadedState(final G3MContext context) {
    EvvovioObject.saveById(context, _completeTripDownloadedURL, getJSONDownloadedState());
  }

  public final boolean isDownloaded() {
    // Any positive stored timestamp counts as downloaded.
    return _lastDownloadedDate > 0;
  }

  public final boolean isSynchronized() {
    // True when the stored copy is at least as recent as the trip: a stored 500 against a
    // _timeUpdated of 500 is synchronized, 400 is not. When time_updated was missing (-1), this is
    // true even before any state has been read.
    return _lastDownloadedDate >= _timeUpdated;
  }

  public final String getJSONDownloadedState() {

    // Produces the shape that lazyDownloadedState reads back, for example {"time_updated":500}.
    IStringBuilder sb = IStringBuilder.newStringBuilder();
    sb.addString("{");

    sb.addString("\"time_updated\":");
    sb.addInt(_timeUpdated);

    sb.addString("}");

    final String result = sb.getString();
    if (sb != null)
      sb.dispose();

    return result;
  }

  public final Geodetic2D getGuidePosition() {
    return _guidePosition;
  }
}
