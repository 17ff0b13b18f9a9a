/*
 * Finishes a login by turning the current-user response into a UserCurrent and storing it on the
 * model, together with the token this listener was built with. Download errors, cancellations and
 * cancelled buffers each clear the model's user instead.
 */
package com.evvovio.trip.commons.listener;

import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.commons.model.UserCurrent;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.URL;

public class UserGetCurrentDownloadListener extends IBufferDownloadListener {

	private EvvovioModel 	_model;
	/**
	 * Session token from the login response, passed unchanged to parseUserCurrent.
	 */
	private final String	_token;
	
	@Override
	public final void onDownload(URL url, IByteBuffer buffer, boolean expired) 
	{
		 ILogger log = ILogger.instance();
		 
		 log.logInfo("Downloaded Current ID buffer from \"%s\" (%db)",
				 url.getPath(), buffer.size());
		 
		 IJSONParser iJsonP = IJSONParser.instance();
		 
		 boolean nullAsObject= false;
		 
		 JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
		 JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
		 
		 JSONObject jsResult = EvvovioParser.getResult(jsonObj);
		 // No status check happens here: whatever getResult and parseUserCurrent return is written
		 // to the model as it is.
		 UserCurrent user = EvvovioParser.parseUserCurrent(_model.getContext(), jsResult, _token);
		 
		 _model.setUser(user);
		 
		 // The JSON tree is disposed only after the user has been built from it.
		 if(jsonObj != null){ jsonObj.dispose(); }
	}
	
  public final void onError(URL url)
  {
	  ILogger.instance().logError("Error downloading Current User \"%s\"", url.getPath());
	  _model.setUser(null);
  }

  public final void onCancel(URL url)
  {
	  ILogger.instance().logInfo("Canceled download of Current User \"%s\"", url.getPath());
	  _model.setUser(null);
  }

  public final void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired)
  {
	_model.setUser(null);
  }

  public UserGetCurrentDownloadListener(EvvovioModel model, String token)
  {
	  _model = model;
	  _token = token;
  }
	@Override
	public void dispose() {
		super.dispose();
	}

}
