/*
 * Holds an immutable URL and label for a link. Instances are built only through parse from a JSON
 * object, and toJSONString writes them back out under the same link and link_label keys.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class Link {

	private final URL _link;
	private final String _linkLabel;

	private Link (URL link, String linkLabel){
		_link = link;
		_linkLabel = linkLabel;
	}

	public void dispose(){
	}
	
	public final URL getLink(){
		return _link;
	}
	
	public final String getLinkLabel(){
		return _linkLabel;
	}


	/**
	 * Both values are escaped with escapeHtmlText before being quoted, and the stored URL path is
	 * what gets written, so a scheme added by parse appears in the output.
	 */
	public final String toJSONString()
	{
	  final IStringBuilder sb = IStringBuilder.newStringBuilder();
	  sb.addString("{");
	  sb.addString("\"link\":\"" + IJSONParser.escapeHtmlText(_link._path) + "\"");
	  sb.addString(",\"link_label\":\"" + IJSONParser.escapeHtmlText(_linkLabel) + "\"");
	  sb.addString("}");
	  final String result = sb.getString();
	  if (sb != null)
	    sb.dispose();
	  return result;
	}
	
	public static Link parse(JSONBaseObject jsonBO){
		Link link = null;

		// Returns null when the input is null, a JSON null, not an object, or lacks a non-empty
		// link. The last two cases also log an error.
		if (jsonBO != null && jsonBO.asNull() == null){
			final JSONObject jsonLink = jsonBO.asObject();
			if (jsonLink == null){
				ILogger.instance().logError("Link is not a json object");
			}
			else {
				String link1 = jsonLink.getAsString("link", "");
				if ("".equals(link1)) {
					ILogger.instance().logError("Link::link is missing");
				}
				else {
					
					// protocol-relative links get an explicit scheme
					if (!IStringUtils.instance().beginsWith(link1, "http")) {
						link1 = "http:" + link1;
					}
					
					final String linkLabel = jsonLink.getAsString("link_label", "");
					
					link = new Link(new URL(link1), linkLabel);
				}
			}
		}
		return link;
	}
}
