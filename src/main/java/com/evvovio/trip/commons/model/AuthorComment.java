/*
 * Turns a JSON author record into an author object and writes it back out as JSON text. parse
 * checks id, format, name and username in that order; at the first one missing it logs an error
 * and returns null. icon_url is optional. toJSONString writes format, id, name and username, and
 * adds icon_url only when one is present.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class AuthorComment extends EvvovioObject{
	private Format_Type _format;
	private final String _name;
	private final String _userName;
	private final URL _iconUrl;
	
	private AuthorComment(final int id, final Format_Type format, final String name, final String userName, final URL iconUrl) {
		super(id, new URL("author://" + IStringUtils.instance().toString(id)));
		
		_format = format;
		_name = name;
		_userName = userName;
		_iconUrl = iconUrl;
	}
	
	@Override
	public void dispose() {
	}
	
	public final String getName() {
		return _name;
	}
	
	public final String getUserName() {
		return _userName;
	}
	
	public final URL getUserIconURL() {
		return _iconUrl;
	}
	
	public static AuthorComment parse(final JSONObject jsonObj) {
		if (jsonObj == null) {
			return null;
		}

		final ILogger log = ILogger.instance();
		
		// A non-empty string "user_id" wins over a numeric "id". -1 marks a missing id, so an
		// author whose id really is -1 is rejected. Example: {"id":7} gives 7, while an object
		// with neither key returns null.
		final String strId = jsonObj.getAsString("user_id", "");
		int id = -1;
		if ("".equals(strId)) {
			id = (int) jsonObj.getAsNumber("id", -1);
			if (id == -1) {
				log.logError("User::id is missing");
				return null;
			}
		}
		else {
			// The text is parsed as a double and then cast, so any fraction is truncated toward
			// zero.
			id = (int) IStringUtils.instance().parseDouble(strId);
		}
		
		final int formatValue = (int) jsonObj.getAsNumber("format", -1);
		if (formatValue == -1) {
			log.logError("User::format is missing");
			return null;
		}
		
		// forValue indexes Format_Type.values(), so a format outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException instead of returning null.
		final Format_Type format = Format_Type.forValue(formatValue);
		
		final String name = jsonObj.getAsString("name", "");
		if ("".equals(name)) {
			log.logError("User::name is missing");
			return null;
		}
		
		final String username = jsonObj.getAsString("username", "");
		if ("".equals(username)) {
			log.logError("User::username is missing");
			return null;
		}
		
		final String icon_url = jsonObj.getAsString("icon_url", "");
		
		return new AuthorComment(id, format, name, username, new URL(icon_url));
	}
	
	@Override
	public final String toJSONString() {
		final IStringBuilder sb = IStringBuilder.newStringBuilder();
		sb.addString("{");
		
		sb.addString("\"format\":");
		sb.addInt(_format.getValue());
		
		sb.addString(",\"id\":");
		sb.addInt(getId());
		
		sb.addString(",\"name\":\"" + IJSONParser.escapeHtmlText(_name) + "\"");
		sb.addString(",\"username\":\"" + IJSONParser.escapeHtmlText(_userName) + "\"");
		
		// icon_url is written only when the stored URL's isNull() is false.
		if (!_iconUrl.isNull()) {
			sb.addString(",\"icon_url\":\"" + IJSONParser.escapeHtmlText(_iconUrl._path) + "\"");
		}
		
		sb.addString("}");
		String result = sb.getString();
		
		if (sb != null) {
			sb.dispose();
		}
		
		// The JSON text is also logged at info level each time it is built.
		ILogger.instance().logInfo(result);
		return result;
	}

	
}
