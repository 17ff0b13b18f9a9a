/*
 * Holds one photo's author, image URL and date parsed from JSON, serializes them back with
 * toJSONString, and derives variants of the image URL for other sizes. Only url is required by
 * parse; when the author or date fields are missing, parse logs a warning and still builds the
 * photo.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class Photo {

	private final int _userId;
	private final String _userName;
	private final URL _url;
	private final String _date;

	private Photo (int userId, String userName, URL url, String date) {
		_userId = userId;
		_userName = userName;
		_url = url;
		_date = date;
	}

	public void dispose(){

	}

	public final String toJSONString()
	{
		final IStringBuilder sb = IStringBuilder.newStringBuilder();
		sb.addString("{");
		sb.addString("\"user_id\":");sb.addInt(_userId);
		// The url key is left out entirely when the URL reports null, while user_name and date are
		// always written.
		if (!_url.isNull()){
			sb.addString(",\"url\":\"" + IJSONParser.escapeHtmlText(_url._path)+"\"");
		}
		sb.addString(",\"user_name\":\"" + IJSONParser.escapeHtmlText(_userName) + "\"");
		sb.addString(",\"date\":\"" + IJSONParser.escapeHtmlText(_date) + "\"");
		sb.addString("}");
		final String result = sb.getString();
		if (sb != null)
			sb.dispose();
		return result;
	}
	
	public static Photo parse(JSONBaseObject jsonBO){
		Photo photo = null;
		final ILogger log = ILogger.instance();
		if (jsonBO == null || jsonBO.asNull() != null) {
			return null;
		}

		final JSONObject jsPhoto = jsonBO.asObject();
		if (jsPhoto == null) {
			log.logError("Photo is not a json object");
		}
		else{
			final int userId =(int) jsPhoto.getAsNumber("user_id", -1);
			
			// This is only a warning: the photo is still built with user id -1.
			if (userId == -1){
				log.logWarning("Photo::user_id is missing");
			}

			String url = jsPhoto.getAsString("url", "");
			if ("".equals(url)) {
				log.logError("Photo::url is missing");
			}
			else{
				final String userName = jsPhoto.getAsString("user_name", "");
				if ("".equals(userName)) {
					log.logWarning("Photo::user_name is missing");
				}

				final String date = jsPhoto.getAsString("date", "");
				if ("".equals(date)) {
					log.logWarning("Photo::date is missing");
				}
				photo = new Photo(userId, userName, new URL(url), date);
			}
		}
		
		return photo;
	}

	public final String getUserName() { return _userName; }

	public final URL getUrl(){
		return _url;
	}
	
	// Replaces the size segment of the path with the one for the requested size
	public final URL getUrl(ImageSize size) {
		final String path = _url.getPath();
		String newPath = path;
		final IStringUtils isu = IStringUtils.instance();
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		final ImageSource source = Enums.ImageSource_EVVOVIO;
		// The segment name depends on both the size and the EVVOVIO image source.
		String requestedSize = ImageSizeNames.getName(size, source);
		isb.addString("/");
		isb.addString(requestedSize);
		isb.addString("/");
		String newSize = isb.getString();
		// For a requested name l, a path containing /m/ gets /l/ in its place. Every replacement
		// uses the same target, so a segment that already matches the request is rewritten to
		// itself, and a path with none of the five segments comes back unchanged.
		newPath = isu.replaceSubstring(newPath, "/t/", newSize);
		newPath = isu.replaceSubstring(newPath, "/s/", newSize);
		newPath = isu.replaceSubstring(newPath, "/m/", newSize);
		newPath = isu.replaceSubstring(newPath, "/l/", newSize);
		newPath = isu.replaceSubstring(newPath, "/hd/", newSize);
		if (isb != null)
			isb.dispose();

		return new URL(newPath);
	}
}
