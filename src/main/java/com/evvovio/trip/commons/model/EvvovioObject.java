/*
 * Base for model objects that carry an int id and a URL under which their JSON is cached as BSON
 * in the G3MContext storage. Subclasses supply toJSONString; save parses that text, converts it to
 * BSON and stores it under getIdURL. The static helpers read or write a JSON object under any
 * given URL, and readById and getById follow the same steps.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.BSONGenerator;
import org.alnezo.mobile.generated.BSONParser;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IByteBufferResult;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringUtils;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public abstract class EvvovioObject {

	private final int _id;
	/**
	 * This initial value is always replaced in the constructor by a URL built from idURL.
	 */
	private URL _idURL = new URL();
	
	/**
	 * Expiry used by both saveById overloads; the instance save stores with a ten-second interval
	 * instead.
	 */
	static final int EXPIRE_DURATION_IN_DAYS = 60;
	
	abstract public String toJSONString();
	
	public EvvovioObject(final int id,
						 final URL idURL) {
		_id = id;
		_idURL = new URL(idURL);
	}
	
	public void dispose() {
		
	}
	
	public final int getId(){
		return _id;
	}
	
	public final String getStrId(){
		return IStringUtils.instance().toString(_id);
	}
	
	public final URL getIdURL(){
		return _idURL;
	}
	
	/**
	 * If toJSONString yields text that does not parse, an error is logged and nothing is stored.
	 */
	public final void save(final G3MContext context){
		final String strJson = toJSONString();
		final JSONBaseObject json = IJSONParser.instance().parse(strJson);
		if (json != null){
			final IByteBuffer generated = BSONGenerator.generate(json);
			context.getStorage().saveBuffer(getIdURL(), generated, TimeInterval.fromSeconds(10), true);
		}else{
			ILogger.instance().logError("Parsed Json from toJSONString is NULL");
		}
	}
	
	/**
	 * Returns null when storage holds no buffer for the URL; otherwise it returns the BSON decoded
	 * back into a JSON object.
	 */
	public static JSONBaseObject readById(final G3MContext context, final URL idURL){
		final IByteBufferResult ibb = context.getStorage().readBuffer(idURL, true);
		JSONBaseObject object = null;
		if (ibb.getBuffer() != null){
			object = BSONParser.parse(ibb.getBuffer(), false);
		}
		return object;
	}
	
	public static void saveById(final G3MContext context, final URL idURL, final JSONBaseObject json){
		if (json != null){
			final IByteBuffer generated = BSONGenerator.generate(json);
			context.getStorage().saveBuffer(idURL, generated, TimeInterval.fromDays(EXPIRE_DURATION_IN_DAYS), true);
		}else{
			ILogger.instance().logError("Parsed Json from toJSONString is NULL");
		}
	}
	
	/**
	 * Parses the string first; text that does not parse is logged as an error and not saved.
	 */
	public static void saveById(final G3MContext context, final URL idURL, final String strJson){
		final JSONBaseObject json = IJSONParser.instance().parse(strJson);
		if (json != null){
			final IByteBuffer generated = BSONGenerator.generate(json);
			context.getStorage().saveBuffer(idURL, generated, TimeInterval.fromDays(EXPIRE_DURATION_IN_DAYS), true);
		}else{
			ILogger.instance().logError("Parsed Json from toJSONString is NULL");
		}
	}
	
	/**
	 * Performs the same read and decode as readById, with null for a missing entry.
	 */
	public static JSONBaseObject getById(final G3MContext context, final URL idURL){
		final IByteBufferResult ibb = context.getStorage().readBuffer(idURL, true);
		JSONBaseObject object = null;
		if (ibb.getBuffer() != null){
			object = BSONParser.parse(ibb.getBuffer(), false);
		}
		return object;
	}
}
