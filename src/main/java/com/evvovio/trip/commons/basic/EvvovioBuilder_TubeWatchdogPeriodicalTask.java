package com.evvovio.trip.commons.basic;

import com.evvovio.trip.commons.downloadlistener.GetWebsocketDownloadListener;
import com.evvovio.trip.commons.model.EvvovioModel;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.GTask;
import org.alnezo.mobile.generated.TimeInterval;

/**
 * Periodic task that reopens the user and trip websocket tubes whenever the model reports them
 * closed. The user tube is checked while a user is set; the trip tube while a trip and a user are
 * set, since the trip tube's auth frame carries the user's id.
 */
public class EvvovioBuilder_TubeWatchdogPeriodicalTask
  extends
    GTask
{

  //Attributes
  private EvvovioModel _model;
  private boolean   _firstRun;

  public EvvovioBuilder_TubeWatchdogPeriodicalTask(EvvovioModel model)
  {
    this._model   = model;
    this._firstRun = true;
  }


  @Override
  public final void run(G3MContext context)
  {
    //Checking tubes to reconnect

    //Skip first run
    if (_firstRun)
    {
      _firstRun = false;
    }
    else
    {
      //User Tube
      if (this._model.getUserCurrent() != null)
      {
        if (!this._model.isUserTubeOpen())
        {
          // A new listener is created for every request. Nothing here tracks a request in flight,
          // so each tick that finds the tube still closed sends another request.
          this._model.getContext().getDownloader()
          .requestBuffer(this._model.getEvvovioAPI().getUserGetWebsocketURL(this._model.getUserCurrent().getUser().getToken()),
        		  		 	10000,
        		  		 	TimeInterval.zero(),
        		  		 	false,
        		  		 	new GetWebsocketDownloadListener(this._model.getContext(), 
        		  		 								   	 this._model),
        		  		 	false);
        }
      }
      
      //Trip Tube
      if (this._model.getCurrentCompleteTrip() != null && this._model.getUserCurrent() != null)
      {
        if (!this._model.isTripTubeOpen())
        {
          this._model.getContext().getDownloader()
          .requestBuffer(this._model.getEvvovioAPI().getTripGetWebsocketURL(this._model.getCurrentCompleteTrip().getTrip().getId()),
              		 10000,
              		 TimeInterval.zero(),
              		 false,
              		 new GetWebsocketDownloadListener(this._model.getContext(),
            		                                  this._model),
            		 false);
        }
      }      
    }
  }

}
