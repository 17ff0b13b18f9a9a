/*
 * Handles the login response and starts the second step of a login. On a success status with a
 * result, its token is used to request the current user. That response goes to a
 * UserGetCurrentDownloadListener, which stores the user on the model. Each failure path reports a
 * message through the model and then clears the user, in that order. A cancellation is only
 * logged.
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
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class UserLoginDownloadListener extends IBufferDownloadListener {

	private EvvovioModel 	_model;
	
	@Override
	public final void onDownload(URL url, IByteBuffer buffer, boolean expired) 
	{
		 ILogger log = ILogger.instance();
		 IJSONParser iJsonP = IJSONParser.instance();
		 
		 boolean nullAsObject= false;
		 
		 JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		 JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		 
		 if (jsonObj != null){
			 log.logInfo(jsonObj.description());
			 
			 JSONNumber jsStatus = jsonObj.getAsNumber("status");
			 if (jsStatus != null) {
				 int status = (int) jsStatus.value();
				 // Same one-step status shift as the other listeners.
				 status++;
				 
				 Response_Status success = Response_Status.SUCCESS;
				 Response_Status response_status = Response_Status.forValue(status);
				 
				 if (response_status == success){
					 JSONObject jsResult = jsonObj.getAsObject("result");
					 if (jsResult != null) {
						 
						 // The same token goes into the current-user URL and into the follow-up
						 // listener, which passes it to parseUserCurrent.
						 JSONString jsToken = jsResult.getAsString("token");
						 
						 // This listener never sets the user on success. The user is set only when
						 // the chained request finishes, fails or is cancelled.
						 _model.getContext().getDownloader().requestBuffer(
								_model.getEvvovioAPI().getUserGetCurrentURL(jsToken.value()),
								10000L, TimeInterval.fromMinutes(1), true,
								new UserGetCurrentDownloadListener(_model, jsToken.value()), true);
						 
					 } else {
						 _model.notifyError("Incorrect Response: 'result' is null");
						 _model.setUser(null);
					 }
				 } else {
					 JSONString jsMessage = jsonObj.getAsString("message");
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
   * A failed login download notifies an error as well as clearing the user, whereas a failed
   * current-user download only logs and clears it.
   */
  public final void onError(URL url)
  {
	  ILogger.instance().logError("Error logging \"%s\"", url.getPath());
	  _model.notifyError("Error logging");
	  _model.setUser(null);
  }

  public final void onCancel(URL url)
  {
	  ILogger.instance().logInfo("Canceled download of Map \"%s\"", url.getPath());
  }

  public final void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired)
  {
  }

  public UserLoginDownloadListener(EvvovioModel model)
  {
	  _model = model;
  }
	@Override
	public void dispose() {
		super.dispose();
	}

}
