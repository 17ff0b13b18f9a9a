/*
 * Shows one trip guide and lets the user browse, share and save it. onCreate reads the title,
 * image URLs and author from the intent extras, starts the two image downloads and asks the model
 * to load the complete trip. When the trip arrives, onCompleteTripDownloaded builds one expandable
 * group per day, prepares the share intent and enables the map button. The save button works only
 * on Wi-Fi and after a confirmation dialog: it shows a progress dialog and starts saving after a 2
 * s delay, with a Timer watchdog that cancels saving after 60 s with no progress. Save and load
 * callbacks may come from any thread, so they do their view work through runOnUiThread or through
 * _updateBarHandler on the main looper.
 */
package com.evvovio.trip.guide.detail;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.basic.SavedCompleteTripListener;
import com.evvovio.trip.commons.listener.CompleteTripDownloadedListener;
import com.evvovio.trip.commons.model.CompleteTrip;
import com.evvovio.trip.commons.model.TripElement;
import com.evvovio.trip.commons.model.TripElement_Type;
import com.evvovio.trip.map.MapActivity;
import com.evvovio.trip.place.detail.PlaceDetailActivity;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.util.ViewUtil;
import com.evvovio.trip.view.UrlImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.codechimp.apprater.AppRater;
import org.alnezo.mobile.generated.URL;

public class GuideDetailActivity extends EvvovioBaseActivity implements CompleteTripDownloadedListener {

  /**
   * Gets a new GuideDetailAdapter once the trip has loaded; until then it has no adapter.
   */
  private ExpandableListView _listView;
  private String _guideTitle;
  private ProgressBar _loadingGuideDetail;
  private ProgressDialog _progressDialog;
  /**
   * First holds the 2000 ms launch delay, then the 60000 ms watchdog; it is set to null once
   * saved() or onError() clean up.
   */
  private Timer _timer;
  /**
   * Bound to the main looper, so work posted from timer or download threads runs on the UI thread
   * in the order it was posted.
   */
  private Handler _updateBarHandler;
  private ImageView _mapButton;
  /**
   * Stays null until onCompleteTripDownloaded builds it, so share clicks before then do nothing.
   */
  private Intent     _shareIntent = null;

  AsyncTask<Void, Integer, String> _asyncTask;

  /**
   * Keys for the intent extras: TRIP_ID is read as an int, and the title and image URLs are read
   * as strings.
   */
  public static final String TRIP_ID = "TRIP_ID";
  public static final String TRIP_TITLE = "TRIP_TITLE";
  public static final String TRIP_IMAGE_URL = "TRIP_IMAGE_URL";
  public static final String AUTHOR_IMAGE_URL = "AUTHOR_IMAGE_URL";
  public static final String AUTHOR_NAME = "AUTHOR_NAME";
  public static final String AUTHOR_NICKNAME = "AUTHOR_NICKNAME";

  /**
   * Hidden at start and shown only when loading the trip fails.
   */
  private TextView _emptyListTextView;


  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_guide_detail;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkIfLocationManagerEnabled();
    _emptyListTextView = (TextView)findViewById(R.id.empty_list);
    _emptyListTextView.setVisibility(View.GONE);
    _loadingGuideDetail=(ProgressBar)this.findViewById(R.id.loading_guide_detail);

    _updateBarHandler =new Handler(Looper.getMainLooper());

    // The activity needs a non-null extras bundle, because getExtras() returns null when the
    // intent carries no extras and the reads below would then throw.
    final Bundle extras      = getIntent().getExtras();
    
    _guideTitle=extras.getString(TRIP_TITLE);
    
    final ActionBar actionBar = getActionBar();
    actionBar.setTitle(_guideTitle);
    actionBar.setDisplayHomeAsUpEnabled(true);
    
    //Obtenemos la imagen
    final URL    tripImageUrl     = new URL(extras.getString(TRIP_IMAGE_URL));
    // Each UrlImageView takes its download result through its own UI handler, so the downloads can
    // finish in any order.
    final Handler tripImageHandler = ((UrlImageView)findViewById(R.id.guide_image)).getUiHandler();
    ImageDownloaderUtil.downloadImage(tripImageUrl, tripImageHandler);
    
    final URL    authorImageUrl     = new URL(extras.getString(AUTHOR_IMAGE_URL));
    final Handler authorImageHandler = ((UrlImageView)findViewById(R.id.user_avatar)).getUiHandler();
    ImageDownloaderUtil.downloadImage(authorImageUrl, authorImageHandler);

    ((TextView)findViewById(R.id.user_nickname)).setText(extras.getString(AUTHOR_NAME));
    ((TextView)findViewById(R.id.user_name)).setText(extras.getString(AUTHOR_NAME));
    ((TextView)findViewById(R.id.user_name)).setVisibility(View.GONE);


    _listView = (ExpandableListView) findViewById(R.id.list_guide_detail);
    _listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
                                  final int childPosition, final long id) {
        // Children are the TripElement objects from the adapter's day groups.
        final TripElement tripElement = (TripElement) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        // Only places open a detail screen; other element types are still consumed by returning
        // true.
        if (tripElement.getTripElementType() == TripElement_Type.TYPE_PLACE) {
          // The place goes to PlaceDetailActivity as the model's selected place, not as an intent
          // extra.
          getModel().setSelectedPlace(getModel().getCurrentCompleteTrip().getPlaceForElement(tripElement));
          final Intent intent = new Intent(GuideDetailActivity.this, PlaceDetailActivity.class);
          startActivity(intent);
        }

        return true;
      }
    });

    // Held in a final local so the nested anonymous listeners can use it as the dialog context.
    final Context activity = this;
    final ImageView save=(ImageView)findViewById(R.id.btn_save);
    save.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        final boolean isOnline = EvvovioUtils.isOnline();
        final boolean isWifiConnected = EvvovioUtils.isWifiConnected();
        // Both checks must pass; for example, a device online over mobile data gets the toast and
        // no dialog.
        if (!isOnline || !isWifiConnected) {
          ViewUtil.showToast(R.string.this_action_can_only_be_performed_if_device_is_connected_by_wifi);
          return;
        }

        final Context that = activity;

        // onClick already runs on the UI thread, so runOnUiThread runs this dialog code straight
        // away.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(that);
            builder.setTitle(R.string.save_guide)
                    .setMessage(R.string.question1)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                              }
                            })
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int id) {
                                // The start event is tracked only when the user confirms with OK.
                                EvvovioApplication.instance().getActionTracker().send(EvvovioUtils.createTrackEvent("Save",
                                                                                 "start",
                                                                                 _guideTitle));

                                ViewUtil.showToast(R.string.this_may_take_several_minutes);
                                _loadingGuideDetail.setVisibility(View.VISIBLE);
                                // A new dialog is made for each save. It cannot be cancelled by
                                // the user, so it closes only in saved() or onError().
                                _progressDialog = new ProgressDialog(that);
                                _progressDialog.setTitle(R.string.downdloading_guide);
                                _progressDialog.setMessage(activity.getText(R.string.downdload_in_progress));
                                _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                _progressDialog.setProgress(0);
                                _progressDialog.setMax(100);
                                // A null format hides the "n/max" counter and leaves only the
                                // percentage.
                                _progressDialog.setProgressNumberFormat(null);
                                _progressDialog.setCanceledOnTouchOutside(false);
                                _progressDialog.setCancelable(false);
                                _progressDialog.show();
                                dialog.dismiss();
                                // TimerTask code runs on the Timer's own thread, so
                                // launchDownloader starts the save off the UI thread, 2000 ms
                                // after OK.
                                _timer=new Timer();
                                _timer.schedule(new TimerTask() {
                                  public void run() {
                                    // As the download is launched, this timer is replaced by a
                                    // 60000 ms watchdog that cancels saving. Each onProgress
                                    // restarts it, so the limit is 60 s without progress, not 60 s
                                    // in total. The swap is posted to the UI thread before the
                                    // launch, so it runs before any save callback, which posts
                                    // through the same handler; only the UI thread touches _timer.
                                    _updateBarHandler.post(new Runnable() {
                                      public void run() {
                                        _timer.cancel();
                                        _timer.purge();
                                        _timer=new Timer();
                                        _timer.schedule(new TimerTask() {
                                          @Override
                                          public void run() {
                                            Log.e("TIMER TASK", "Error downloading the guide");
                                            getModel().cancelSaving();
                                          }
                                        }, 60000);
                                      }
                                    });
                                    GuideDetailActivity.this.launchDownloader();
                                  }
                                }, 2000);                                
                              }
                            });
            builder.show();
          }
        });
        // Runs after every click that passes the Wi-Fi check, whatever the user then picks in the
        // dialog.
        AppRater.app_launched(GuideDetailActivity.this, 0, 0, 1, 1);
      }
    });

    final ImageView share=(ImageView)findViewById(R.id.btn_share);
    share.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        final boolean isOnline = EvvovioUtils.isOnline();
        if (isOnline && _shareIntent != null) {
          EvvovioApplication.instance().getActionTracker().send(EvvovioUtils.createTrackEvent("Share",
                                                           "generic",
                                                           _guideTitle));

          // Uses the intent built when the trip finished loading. Offline clicks, and clicks before
          // the trip has loaded, do nothing and show no message.
          startActivity(Intent.createChooser(_shareIntent, "Share guide"));          
        }        
      }
    });

    this._mapButton = (ImageView) findViewById(R.id.button_back_to_map);
    // Stays disabled until onLoadingFinished, which runs after both a successful load and a failed
    // one.
    this._mapButton.setEnabled(false);
    this._mapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Clears any place left selected by an earlier child click before the map opens.
        getModel().setSelectedPlace(null);
        final Intent mapIntent = new Intent(GuideDetailActivity.this, MapActivity.class);
        startActivityForResult(mapIntent, MapActivity.TRIP_REQUEST);
        overridePendingTransition(R.animator.push_right_in, R.animator.push_right_out);
      }
    });

    // The result arrives through onCompleteTripDownloaded or onCompleteTripDownloadError, which
    // hand their view work to the UI thread with runOnUiThread.
    getModel().loadCompleteTrip(extras.getInt(TRIP_ID),this);
  }

  /**
   * Saves the model's selected trip. The listener's UI work is posted to the UI thread through one
   * handler, so it runs in the order reported, from any thread (the last progress before saved()).
   */
  private void launchDownloader() {    
    // The listener is created for each save. Each callback keeps tracking on the calling thread
    // and puts view changes on _updateBarHandler.
    getModel().saveSelectedCompleteTrip(new SavedCompleteTripListener() {      

      @Override
      public void saved() {
        EvvovioApplication.instance().getActionTracker().send(EvvovioUtils.createTrackEvent(    "Save",
                "end",
                _guideTitle));
        _updateBarHandler.post(new Runnable() {
          @Override
          public void run() {
            _loadingGuideDetail.setVisibility(View.GONE);
            // The dialog is not null here, because it is created before the save is launched.
            _progressDialog.dismiss();
            _timer.cancel();
            _timer.purge();
            // Setting it to null marks that no watchdog is left, which onError checks before
            // cancelling.
            _timer=null;
            ViewUtil.showToast(R.string.guide_saved_successfully);
          }
        });        
      }
      
      @Override
      public void onProgress(final float progress) {
        _updateBarHandler.post(new Runnable() {
          public void run() {
            // progress is a fraction; for example, 0.456 gives floor(45.6) = 45 on the 0-100 bar.
            _progressDialog.setProgress((int)Math.floor(progress*100));
            _timer.cancel();
            _timer.purge();
            _timer = new Timer();
            _timer.schedule(new TimerTask() {
              @Override
              public void run() {
                Log.e(    "TIMER TASK",
                       "Error downloading the guide");
                getModel().cancelSaving();
              }
            }, 60000);
          }
        });
      }
      
      @Override
      public void onError(final String error) {
        EvvovioApplication.instance().getActionTracker().send(EvvovioUtils.createTrackEvent("Save",
                                                         "error",
                                                         _guideTitle));
        _updateBarHandler.post(new Runnable() {
          @Override
          public void run() {
            _loadingGuideDetail.setVisibility(View.GONE);
            _progressDialog.dismiss();
            // _timer may already be null if saved() or an earlier onError() has cleaned it up.
            if (_timer!=null) {
              _timer.cancel();
              _timer.purge();
              _timer=null;
            }
            // Any save error shows the same generic alert, and the error text is not shown.
            ViewUtil.showAlertMessage(GuideDetailActivity.this,R.string.warning,R.string.download_error);
          }
        });
      }
      
      @Override
      public void dispose() {
      }
    });
  }

  /**
   * Builds a plain-text share with the subject "Evvovio: " plus the title and the guide URL as
   * text. The shared screen is kept out of recents.
   */
  private Intent createShareIntent(final String guideTitle,
                                   final String builtGuideUrl) {
    final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                           "Evvovio: " + guideTitle);
    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                           builtGuideUrl);

    return sharingIntent;
  }

 
  /**
   * Shared end of loading for both success and error: it hides the spinner and allows opening the
   * map.
   */
  private void onLoadingFinished() {
    _loadingGuideDetail.setVisibility(View.GONE);
    _mapButton.setEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up arrow closes this screen and goes back to the previous one.
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  /**
   * Metodo que se invoca cuando se descarga correctamente una guia.
   * 
   * @param ct - The CompleteTrip
   */
  @Override
  public void onCompleteTripDownloaded(final CompleteTrip ct) {
    // The model is set before the adapter is attached, because GuideDetailAdapter and the
    // child-click handler read the current trip from the model.
    getModel().setCurrentCompleteTrip(ct);
    // Built on the callback thread; the share click reads it later on the UI thread.
    _shareIntent=createShareIntent(ct.getTrip().getTitle(),ct.getBuiltGuideUrl());
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        final List<GuideDetailAdapter.Group> groups = new ArrayList<GuideDetailAdapter.Group>();
        final int daysCount = ct.getNumDays();
        // One group per day, numbered from 1 (i = 0 gives day 1). A day with a null element list
        // still appears, as an empty group.
        for (int i = 0; i < daysCount; i++) {
          final List<TripElement> dayElements = ct.getTripElementsForDay(i);
          if (dayElements != null) {
            groups.add(new GuideDetailAdapter.Group(getResources().getString(R.string.day_n, i+1), dayElements));
          }
          else {
            groups.add(new GuideDetailAdapter.Group(getResources().getString(R.string.day_n, i+1), new ArrayList<TripElement>()));            
          }
        }
        _listView.setAdapter(new GuideDetailAdapter(GuideDetailActivity.this, groups));

        // Expand all by default
        for (int i = 0; i < daysCount; i++) {
          _listView.expandGroup(i);
        }
        
        onLoadingFinished();
      }
    });
  }

  /**
   * Metodo que se invoca cuando se produce un error mientras se descarga una guia.
   * 
   * @param error - The error message
   */
  @Override
  public void onCompleteTripDownloadError(final URL tripUrl,final String error) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Any load failure shows the no-network message, and the error string is ignored.
        _emptyListTextView.setText(R.string.no_network_connection);
        _emptyListTextView.setVisibility(View.VISIBLE);
        onLoadingFinished();
      }
    });
  }

  @Override
  public void dispose() {
  }

}
