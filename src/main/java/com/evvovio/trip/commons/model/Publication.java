/*
 * Represents a comment or review about a place, taken from one of several numbered sources, with
 * its author, language, rating, URLs, HTML text and attached links. parse validates a JSON object
 * and builds an instance, then attaches the author's display name, nick and icon through lazyUser.
 * toJSONString writes the same fields back out, and getFullHtmlText wraps the text and links into
 * a standalone HTML page. Each constructor sets the author details to blanks before parse fills
 * them.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONArray;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class Publication
extends
EvvovioObject {

  /**
   * Numeric codes that a publication's source may hold, spaced by 100; parse stores whatever
   * number the JSON gives without checking it against these.
   */
  public static final int Evvovio = 0;
  public static final int Destinia = 100;
  public static final int TripAdvisor = 200;
  public static final int GooglePlaces = 300;
  public static final int Wikipedia = 400;

  private Format_Type _format;

  private final int _source;
  private final int _placeId;
  private final String _author;
  private final int _authorUserId;
  private final String _language;
  private final int _rating;
  private final URL _detailUrl;
  private final URL _reviewUrl;
  private final String _htmlText;
  private final java.util.ArrayList<Link> _links;
  private final String _authorExternalName;
  private final String _startDate;
  private final String _endDate;
  private final Geodetic2D _position;

  /**
   * Not final because lazyUser fills them after construction; each constructor first sets them to
   * empty strings and a null URL.
   */
  private String _authorName;
  private String _authorNick;
  private URL _authorIconUrl;

  public final int getSource() {
    return _source;
  }

  @Override
  public void dispose() {
    // Releases each link and the position when present, so the links list is treated as owned by
    // this publication.
    final int sizeLinks = _links.size();
    for (int i = 0; i < sizeLinks; i++) {
      _links.get(i).dispose();
    }

    if (_position != null)
      _position.dispose();
  }


  private Publication(
                      final int id,
                      final Format_Type format,
                      final int source,
                      final int placeId,
                      final String author,
                      final int authorUserId,
                      final String language,
                      final int rating,
                      final URL detailUrl,
                      final URL reviewUrl,
                      final String htmlText,
                      final java.util.ArrayList<Link> links) {

    super(
          id,
          new URL("comment://" + IStringUtils.instance().toString(id)));

    _format = format;

    _source = source;
    _placeId = placeId;
    _author = author;
    _authorUserId = authorUserId;
    _language = language;
    _rating = rating;
    _detailUrl = detailUrl;
    _reviewUrl = reviewUrl;
    _htmlText = htmlText;
    _links = links;

    // This form leaves the external author name and both dates empty and the position null, so
    // toJSONString emits empty start_date and end_date and no lat or long.
    _authorExternalName = "";
    _startDate = "";
    _endDate = "";
    _position = null;

    // Called with the publication's own author id, so the id check in lazyUser passes and the
    // name, nick and icon start blank instead of null.
    lazyUser(
        authorUserId,
        "",
        "",
        URL.nullURL());
  }


  private Publication(
                      final int id,
                      final Format_Type format,
                      final int source,
                      final int placeId,
                      final String author,
                      final int authorUserId,
                      final String language,
                      final int rating,
                      final URL detailUrl,
                      final URL reviewUrl,
                      final String htmlText,
                      final java.util.ArrayList<Link> links,
                      final String authorExternalName,
                      final String startDate,
                      final String endDate,
                      final Geodetic2D position) {

    super(
          id,
          new URL("comment://" + IStringUtils.instance().toString(id)));

    _format = format;

    _source = source;
    _placeId = placeId;
    _author = author;
    _authorUserId = authorUserId;
    _language = language;
    _rating = rating;
    _detailUrl = detailUrl;
    _reviewUrl = reviewUrl;
    _htmlText = htmlText;
    _links = links;

    _authorExternalName = authorExternalName;
    _startDate = startDate;
    _endDate = endDate;
    _position = position;

    lazyUser(
        authorUserId,
        "",
        "",
        URL.nullURL());
  }

  @Override
  public final String toJSONString() {
    IStringBuilder sb = IStringBuilder.newStringBuilder();
    sb.addString("{");

    sb.addString("\"format\":");
    sb.addInt(_format.getValue());

    sb.addString(",\"id\":");
    sb.addInt(getId());

    sb.addString(",\"place_id\":");
    sb.addInt(getPlaceId());

    sb.addString(",\"text\":\"" + IJSONParser.escapeHtmlText(_htmlText) + "\"");
    sb.addString(",\"author\":\"" + IJSONParser.escapeHtmlText(_author) + "\"");

    sb.addString(",\"author_user_id\":");
    sb.addInt(_authorUserId);

    // Author details are written only for a known author; -1 is what parse stores when
    // author_user_id is missing.
    if (_authorUserId != -1) {

      sb.addString(",\"author_name\":\"" + IJSONParser.escapeHtmlText(_authorName) + "\"");
      sb.addString(",\"author_username\":\"" + IJSONParser.escapeHtmlText(_authorNick) + "\"");

      // A null icon URL is written as an empty string, so the key is present for every known
      // author.
      if (!_authorIconUrl.isNull())
        sb.addString(",\"author_icon_url\":\"" + IJSONParser.escapeHtmlText(_authorIconUrl._path) + "\"");
      else
        sb.addString(",\"author_icon_url\":\"\"");
    }

    sb.addString(",\"source\":");
    sb.addInt(_source);

    sb.addString(",\"language\":\"" + _language + "\"");

    sb.addString(",\"rating\":");
    sb.addInt(_rating);

    // Review and detail URLs are left out entirely when null, rather than written as empty
    // strings.
    if (!_reviewUrl.isNull())
      sb.addString(",\"review_url\":\"" + IJSONParser.escapeHtmlText(_reviewUrl._path) + "\"");
    if (!_detailUrl.isNull())
      sb.addString(",\"detail_url\":\"" + IJSONParser.escapeHtmlText(_detailUrl._path) + "\"");

    // firstLink puts a comma before every entry except the first, so three links give [a,b,c] and
    // no links give [].
    boolean firstLink = true;
    sb.addString(",\"links\":[");
    final int sizeLinks = getLinks().size();
    for (int i = 0; i < sizeLinks; i++) {

      if (firstLink)
        firstLink = false;
      else {
        sb.addString(",");
      }

      final Link link = getLinks().get(i);
      sb.addString(link.toJSONString());
    }
    sb.addString("]");


    sb.addString(",\"start_date\":\"" + _startDate + "\"");
    sb.addString(",\"end_date\":\"" + _endDate + "\"");

    // Coordinates appear only when a position was given, written in degrees under lat and long.
    if (_position != null) {
      sb.addString(",\"lat\":");
      sb.addDouble(_position._latitude._degrees);
      sb.addString(",\"long\":");
      sb.addDouble(_position._longitude._degrees);
    }

    sb.addString("}");

    final String result = sb.getString();

    if (sb != null)
      sb.dispose();

    return result;
  }


  public static Publication parse(JSONObject jsonObj) {
    if (jsonObj != null) {
      ILogger log = ILogger.instance();

      // A missing id or place_id makes parse log an error and return null; every other missing
      // field only logs a warning and falls back to its default.
      int id = (int) jsonObj.getAsNumber("id", -1);
      if (id == -1) {
        log.logError("Publication::id is missing");
        return null;
      }

      int formatValue = (int) jsonObj.getAsNumber("format", -1);
      if (formatValue == -1) {
        log.logWarning("Publication::format is missing");
        // A missing format becomes 0 before conversion, so the publication is still built if that
        // value maps to MIN or GENERAL.
        formatValue = 0;
      }
      final Format_Type format = Format_Type.forValue(formatValue);

      String author = jsonObj.getAsString("author", "");

      if ("".equals(author))
        log.logWarning("Publication::author is missing");

      int author_user_id = (int) jsonObj.getAsNumber("author_user_id", -1);
      if (author_user_id == -1)
        log.logWarning("Publication::author_user_id is missing");

      int place_id = (int) jsonObj.getAsNumber("place_id", -1);
      if (place_id == -1) {
        log.logError("Publication::place_id is missing");
        return null;
      }

      int source = (int) jsonObj.getAsNumber("source", -1);
      if (source == -1)
        log.logWarning("Publication::source is missing");

      String language = jsonObj.getAsString("language", "");
      if ("".equals(language))
        log.logWarning("Publication::language is missing");

      int rating = (int) jsonObj.getAsNumber("rating", -1);
      if (rating == -1)
        log.logWarning("Publication::rating is missing");

      String review_url = jsonObj.getAsString("review_url", "");
      if ("".equals(review_url))
        log.logWarning("Publication::review_url is missing");

      String detail_url = jsonObj.getAsString("detail_url", "");
      if ("".equals(detail_url))
        log.logWarning("Publication::detail_url is missing");

      String text = jsonObj.getAsString("text", "");
      if ("".equals(text))
        log.logWarning("Publication::text is missing");
      ILogger.instance().logError(text);

      // Optional:
      java.util.ArrayList<Link> links = new java.util.ArrayList<Link>();
      JSONArray jslinks = jsonObj.getAsArray("links");
      if (jslinks != null) {
        int size_links = jslinks.size();
        if (size_links > 0) {
          for (int j = 0; j < size_links; j++) {

            JSONObject jslink = jslinks.getAsObject(j);

            // Entries that Link.parse rejects are skipped, so the list may be shorter than the
            // JSON array; an absent or empty array leaves it empty.
            Link link = Link.parse(jslink);
            if (link != null) {
              links.add(link);
            }
          }
        }
        else {
          log.logWarning("Publication::links is empty");
        }
      }
      else {
        log.logWarning("Publication::links is missing");
      }

      // Only MIN and GENERAL formats produce a publication; any other format logs a warning and
      // the method returns null, after the links have already been parsed.
      if (format == Format_Type.MIN || format == Format_Type.GENERAL) {

        Publication publication = new Publication(
                                                  id,
                                                  format,
                                                  source,
                                                  place_id,
                                                  author,
                                                  author_user_id,
                                                  language,
                                                  rating,
                                                  new URL(detail_url),
                                                  new URL(review_url),
                                                  text,
                                                  links
        );


        // Author details are read only when author_user_id was given; for example id 42 with an
        // empty author_icon_url leads to lazyUser(42, name, nick, null URL).
        if (author_user_id != -1) {

          String authorName = jsonObj.getAsString("author_name", "");

          if ("".equals(authorName))
            log.logWarning("Publication::author_name is missing");

          String authorNick = jsonObj.getAsString("author_username", "");
          if ("".equals(authorNick))
            log.logWarning("Publication::author_username is missing");

          String authorIconUrl = jsonObj.getAsString("author_icon_url", "");
          if ("".equals(authorIconUrl)) {
            log.logWarning("Publication::author_icon_url is missing");

            publication.lazyUser(
                                 author_user_id,
                                 authorName,
                                 authorNick,
                                 URL.nullURL());
          }
          else {
            publication.lazyUser(
                                 author_user_id,
                                 authorName,
                                 authorNick,
                                 new URL(authorIconUrl));
          }
        }

        return publication;

      }
      else {
        log.logWarning("Publication::format incorrect. Parser return NULL");
      }
    }

    return null;
  }

  public final int getPlaceId() {
    return _placeId;
  }

  public final String getStrPlaceId() {
    return IStringUtils.instance().toString(_placeId);
  }

  public final URL getDetailURL() {
    return _detailUrl;
  }

  public final String getHtmlText() {
    return _htmlText;
  }

  public final String getAuthorName() {
    // Prefers the parsed author name and falls back to the plain author field when that name is
    // empty.
    return !_authorName.equals("") ? _authorName : getAuthor();
  }

  public final String getAuthor() {
    return _author;
  }

  public final int getAuthorUserId() {
    return _authorUserId;
  }

  public final URL getAuthorIconUrl() {
    return _authorIconUrl;
  }

  public final String getFullHtmlText() {
    IStringBuilder sb = IStringBuilder.newStringBuilder();
    // The body background is transparent and the text is inserted as it is, followed by one div
    // per Link holding an anchor with target _blank.
    sb.addString("<html><head><title></title></head><body style=\"background:transparent;\">");

    sb.addString(getHtmlText());

    final int numLinks = getLinks().size();
    for (int i = 0; i < numLinks; i++) {
      sb.addString("<div>");
      sb.addString("<a href=\"");
      // The link address and label go through escapeHtml, so a quote inside a URL cannot end the
      // href attribute early.
      sb.addString(escapeHtml(getLinks().get(i).getLink()._path));
      sb.addString("\" target=\"_blank\">");
      sb.addString(escapeHtml(getLinks().get(i).getLinkLabel()));
      sb.addString("</a>");
      sb.addString("</div>");
    }
    sb.addString("</body></html>");

    final String result = sb.getString();

    if (sb != null)
      sb.dispose();

    return result;

  }

  /**
   * Replaces the five HTML-special characters with entities, for example a<b&"c becomes
   * a&lt;b&amp;&quot;c; null gives an empty string.
   */
  private static String escapeHtml(final String value) {
    if (value == null) {
      return "";
    }
    final StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Returns the internal list itself, so changes made by callers show up in this publication's
   * JSON and HTML output.
   */
  public final java.util.ArrayList<Link> getLinks() {
    return _links;
  }

  public final void lazyUser(
                             final int authorId,
                             final String authorName,
                             final String authorNick,
                             final URL authorIconUrl) {

    // Ignores data for any other user id, so details meant for a different author never overwrite
    // these fields; the icon URL is copied into a new URL.
    if (getAuthorUserId() == authorId) {
      _authorName = authorName;
      _authorNick = authorNick;
      _authorIconUrl = new URL(authorIconUrl);
    }
  }

}
