/*
 * Checks a user download response and logs it. A success status with a result is only written to
 * the log, and the model's user is left unchanged. Each failing case reports a message through the
 * model's notifyError and then clears the user with setUser(null). Download errors and
 * cancellations are only logged.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.model.Response_Status;
import com.evvovio.trip.commons.model.EvvovioModel;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.JSONString;
import org.alnezo.mobile.generated.URL;

public class UserGetDownloadListener extends IBufferDownloadListener {

	private EvvovioModel 	_model;
	private final String	_token;
	
	@Override
	public final void onDownload(URL url, IByteBuffer buffer, boolean expired) 
	{
		 ILogger log = ILogger.instance();
		 IJSONParser iJsonP = IJSONParser.instance();
		 
		 boolean nullAsObject= false;
		 
		 JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		 JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		 
		 if (jsonObj != null){
			 // The whole response is logged before any check.
			 log.logInfo(jsonObj.description());
			 
			 JSONNumber jsStatus = jsonObj.getAsNumber("status");
			 if (jsStatus != null) {
				 int status = (int) jsStatus.value();
				 // As in the other listeners, the raw status is raised by one before the
				 // Response_Status lookup.
				 status++;
				 
				 Response_Status success = Response_Status.SUCCESS;
				 Response_Status response_status = Response_Status.forValue(status);
				 
				 if (response_status == success){
					 JSONObject jsResult = jsonObj.getAsObject("result");
					 if (jsResult != null) {
						 // On success the result is only logged. Nothing is parsed or stored, so
						 // the model keeps its current user.
						 log.logInfo(jsResult.description());
					 } else {
						 _model.notifyError("Incorrect Response: 'result' is null");
						 _model.setUser(null);
					 }
				 } else {
					 JSONString jsMessage = jsonObj.getAsString("message");
					 // The server's message is preferred. A missing message falls back to a fixed
					 // text.
					 _model.notifyError((jsMessage != null) ? jsMessage.value() : "Incorrect Response: 'message' is null");
					 _model.setUser(null);
				 }
			 } else {
				 _model.notifyError("Incorrect Response: 'status' is null");
				 _model.setUser(null);
			 }
		 } else {
			 _model.notifyError("Incorrect Response: 'json' is null");
			 _model.setUser(null);
		 }
			 
		 if(jsonObj != null){ jsonObj.dispose(); }
	}
	
  /**
   * Unlike the failures inside onDownload, a transport error leaves the model untouched.
   */
  public final void onError(URL url)
  {
	  ILogger.instance().logError("Error downloading Current User \"%s\"", url.getPath());
  }

  public final void onCancel(URL url)
  {
	  ILogger.instance().logInfo("Canceled download of Current User \"%s\"", url.getPath());
  }

  public final void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired)
  {
  }

  public UserGetDownloadListener(EvvovioModel model, String token)
  {
	  _model = model;
	  _token = token;
  }
	@Override
	public void dispose() {
		super.dispose();
	}

}
