package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class Image extends EvvovioObject {

	private final ImageSource _source;  // enum
	private final String _username;
	private final URL _img_url;
	private final URL _refer_url;

	private Image(final int id, final ImageSource source, final String username, final URL img_url, final URL refer_url) {
		super(id, new URL("imagex://"+IStringUtils.instance().toString(id)));

		_source = source;
		_username = username;
		_img_url = img_url;
		_refer_url = refer_url;
	}

	@Override
	public void dispose() {
	}

	@Override
	public final String toJSONString() {
		final IStringBuilder sb = IStringBuilder.newStringBuilder();
		sb.addString("{");

		sb.addString("\"id\":");
		sb.addInt(getId());

		// img_url and refer_url are written only when their URLs are not null. source and username
		// are always written, even when username is empty.
		if (!_img_url.isNull()) {
			sb.addString(",\"img_url\":\"" + IJSONParser.escapeHtmlText(_img_url._path) + "\"");
		}

		String auxSource = "";
		// These names match the strings parse accepts, so a written image parses back to the same
		// source.
		switch (_source) {
			case FLICKR: 
				auxSource = "Flickr";
				break;
			case WIKIMEDIA: 
				auxSource = "Wikimedia";
				break;
			case EVVOVIO: 
				auxSource = "Evvovio";
				break;
		}
		sb.addString(",\"source\":\"" + auxSource + "\"");
		if (!_refer_url.isNull()) {
			sb.addString(",\"refer_url\":\"" + IJSONParser.escapeHtmlText(_refer_url._path) + "\"");
		}
		sb.addString(",\"username\":\"" + IJSONParser.escapeHtmlText(_username) + "\"");

		sb.addString("}");
		String result = sb.getString();

		if (sb != null) {
			sb.dispose();
		}

		return result;
	}

	//Parses an image given only by its url and user name
	public static Image parseSimpleImage(final JSONBaseObject jsonBO) {

		// A JSON null value returns null without logging. A value that is not an object logs an
		// error.
		if ((jsonBO == null) || (jsonBO.asNull() != null) ) {
			return null;
		}

		final JSONObject jsonImage = jsonBO.asObject();
		if (jsonImage == null) {
			ILogger.instance().logError("Image is not a json object");
			return null;
		}

		// This form reads the key "url", while parse reads "img_url".
		final String img_url = jsonImage.getAsString("url", "");
		if ("".equals(img_url)) {
			ILogger.instance().logError("Image::img_url is missing");
			return null;
		}
		
		final String username = jsonImage.getAsString("user_name", "");
		if ("".equals(username)) {
			ILogger.instance().logWarning("Image::username is missing");
		}
	
		
		// A simple image has id -1, source EVVOVIO and a null refer URL.
		return new Image(-1, Enums.ImageSource_EVVOVIO, username, new URL(img_url), URL.nullURL());
	}
	
	public static Image parse(final JSONBaseObject jsonBO) {

		final ILogger log = ILogger.instance();
		if ((jsonBO == null) || (jsonBO.asNull() != null) ) {
			return null;
		}

		final JSONObject jsonImage = jsonBO.asObject();
		if (jsonImage == null) {
			ILogger.instance().logError("Image is not a json object");
			return null;
		}

		// As with authors, a non-empty string id is parsed and truncated, a numeric id is used as
		// it is, and -1 means missing.
		final String strId = jsonImage.getAsString("id", "");
		int id = -1;
		if ("".equals(strId)) {
			id = (int) jsonImage.getAsNumber("id", -1);
			if (id == -1) {
				log.logError("Image::id is missing");
				return null;
			}
		}
		else {
			id = (int) IStringUtils.instance().parseDouble(strId);
		}

		final String img_url = jsonImage.getAsString("img_url", "");
		if ("".equals(img_url)) {
			ILogger.instance().logError("Image::img_url is missing");
			return null;
		}

		final String source = jsonImage.getAsString("source", "");
		if ("".equals(source)) {
			ILogger.instance().logError("Image::source is missing");
			return null;
		}

		//A missing username is only warned about
		final String username = jsonImage.getAsString("username", "");
		if ("".equals(username)) {
			ILogger.instance().logWarning("Image::username is missing");
		}
		
		// refer_url is optional and is wrapped in a URL even when empty.
		final String refer_url = jsonImage.getAsString("refer_url", "");
		
		
		// An unrecognised source name falls back to FLICKR.
		ImageSource imgSource = Enums.ImageSource_FLICKR;

		if (source.equals("Flickr")) {
			imgSource = Enums.ImageSource_FLICKR;

		} else if (source.equals("Wikimedia")) {
			imgSource = Enums.ImageSource_WIKIMEDIA;

		} else if (source.equals("Evvovio")) {
			imgSource = Enums.ImageSource_EVVOVIO;
		}

		return new Image(id, imgSource, username, new URL(img_url), new URL(refer_url));
	}

	public final ImageSource getSource() {
		return _source;
	}

	public final String getUserName() {
		return _username;
	}

	public final URL getImgUrl() {
		return _img_url;
	}
	
	/**
	 * Rewrites the size marker in the path. For Flickr and Wikimedia, "…size=thumb" with MEDIUM
	 * becomes "…size=medium". For Evvovio, "/img/t/9.jpg" with LARGE becomes "/img/l/9.jpg".
	 */
	public final URL getImgUrl(final ImageSize size) {
		final String path = _img_url.getPath();
		String newPath = path;
		
		final IStringUtils   isu = IStringUtils.instance();
		final IStringBuilder isb = IStringBuilder.newStringBuilder();
		
		// For the same size, Evvovio and the other sources use different marker text, so the
		// switch below must build a different pattern for each.
		final String requestedSize = ImageSizeNames.getName(size, _source);
		
		switch (_source) {
			case FLICKR:
			case WIKIMEDIA:
				isb.addString("size=");
				isb.addString(requestedSize);
				{
					final String newSize = isb.getString();		
					// Every known marker is replaced by the requested one. When the requested
					// marker is itself in this list, its own replacement changes nothing, so only
					// one size remains. A path with no known marker comes back unchanged, as a new
					// URL.
					newPath = isu.replaceSubstring(newPath, "size=thumb",  newSize);
					newPath = isu.replaceSubstring(newPath, "size=small",  newSize);
					newPath = isu.replaceSubstring(newPath, "size=medium", newSize);
					newPath = isu.replaceSubstring(newPath, "size=large",  newSize);	
					newPath = isu.replaceSubstring(newPath, "size=hd",  newSize);
				}
				break;
			case EVVOVIO:
				isb.addString("/");
				isb.addString(requestedSize);
				isb.addString("/");
				{
					final String newSize = isb.getString();
					// Only markers enclosed in slashes are matched, so a bare "t" elsewhere in the
					// path is left alone.
					newPath = isu.replaceSubstring(newPath, "/t/",  newSize);
					newPath = isu.replaceSubstring(newPath, "/s/",  newSize);
					newPath = isu.replaceSubstring(newPath, "/m/",  newSize);
					newPath = isu.replaceSubstring(newPath, "/l/",  newSize);
					newPath = isu.replaceSubstring(newPath, "/hd/",  newSize);
				}
				break;
		}
		
		if (isb != null) {
			isb.dispose();
		}
		
		// The stored image URL is never changed; each call returns a new URL.
		return new URL(newPath);
	}

	public final URL getReferUrl() {
		return _refer_url;
	}


}
