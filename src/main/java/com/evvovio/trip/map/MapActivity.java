/*
 * Shows the current trip's places as marks on a G3M globe widget. Tapping a mark looks the place
 * up by the mark's ID in the current complete trip and stores it as the selected place in the
 * shared model. It then fills a hidden panel with the place's title and first picture, and the
 * panel opens PlaceDetailActivity. onResume sets the action bar title and points the camera at the
 * selected place, or else at the whole trip. Back and Up both close the screen with a slide
 * animation.
 */
package com.evvovio.trip.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.basic.EvvovioBuilder;
import com.evvovio.trip.commons.model.CompleteTrip;
import com.evvovio.trip.commons.model.Image;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.place.detail.PlaceDetailActivity;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.view.UrlImageView;

import java.util.ArrayList;

import org.alnezo.mobile.generated.Geodetic3D;
import org.alnezo.mobile.generated.NonOverlappingMark;
import org.alnezo.mobile.generated.NonOverlappingMarkTouchListener;
import org.alnezo.mobile.generated.Sector;
import org.alnezo.mobile.generated.Vector2F;
import org.alnezo.mobile.specific.G3MBuilder_Android;
import org.alnezo.mobile.specific.G3MWidget_Android;

public class MapActivity extends EvvovioBaseActivity {	

	public static final int TRIP_REQUEST = 1;
	public static final int PLACE_REQUEST = 2;
	
	private G3MWidget_Android _widget;
	/**
	 * Cached in onCreate and shared by the mark touch listener and onResume, so a place selected
	 * by a tap is what onResume later centres on.
	 */
	private EvvovioModel _model;
	private UrlImageView _placeImageUIV;
	private TextView _placeNameTV;
	private View _placeDetailV;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		checkIfLocationManagerEnabled();
		_model = getModel();
		_placeDetailV = findViewById(R.id.place_detail);
		// The panel starts hidden and is shown only once a touched mark resolves to a place in the
		// current trip.
		_placeDetailV.setVisibility(View.GONE);
		_placeDetailV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MapActivity.this, PlaceDetailActivity.class);
				startActivity(intent);
			}
		});
		_placeNameTV = (TextView) findViewById(R.id.place_name);
		_placeImageUIV = (UrlImageView) findViewById(R.id.place_image);
		// Captured as final so the touch listener can post image states to the image view's
		// handler.
		final Handler imageHandler = _placeImageUIV.getUiHandler();
		
		G3MBuilder_Android builder = new G3MBuilder_Android(this);
		NonOverlappingMarkTouchListener selectMarkListener =  new NonOverlappingMarkTouchListener() {
			
			@Override
			public boolean touchedMark(final NonOverlappingMark mark, Vector2F touchPosition) {
				// runOnUiThread makes the lookup and view updates happen on the UI thread
				// whichever thread reports the touch. Returning true reports the touch as handled
				// without waiting for that work.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						final String markId = mark.getID();
						if (markId != null) {
							System.out.println("touched markid="+markId);
							// The mark ID is parsed as an integer place ID, for example "12"
							// becomes 12. A non-numeric ID throws NumberFormatException. If the
							// lookup returns null, the panel is left as it was.
							Place place = _model.getCurrentCompleteTrip().getTripPlaceById(Integer.valueOf(markId));
							if (place != null) {
								_model.setSelectedPlace(place);
								_placeNameTV.setText(place.getTitle());
								// DOWNLOADING is always sent first. Then either NOT_DOWNLOADED or
								// a real download follows below.
								imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
								ArrayList<Image> pictures = place.getPictures();
								// Only the first picture is used. An empty list or a null image
								// URL reports NOT_DOWNLOADED without starting any download.
								if (pictures.isEmpty() || pictures.get(0).getImgUrl().isNull()) {
									imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.NOT_DOWNLOADED);
								}
								else {
									ImageDownloaderUtil.downloadImage(pictures.get(0).getImgUrl(), imageHandler);
								}
								_placeDetailV.setVisibility(View.VISIBLE);
							}
						}
						else {
							System.out.println("touched null");
						}
					}
				});
				return true;
			}
		};
		// The marks, icon and touch listener must be loaded into the builder before createWidget,
		// since the widget is built from the builder's current setup.
		EvvovioBuilder.loadSimpleGlob3(builder, EvvovioUtils.createIconImage(), selectMarkListener, _model);		
		_widget = builder.createWidget();
		
		FrameLayout widgetHolder = (FrameLayout) findViewById(R.id.g3mWidgetHolder);
		widgetHolder.addView(_widget);
		
		ImageView backButtonIV = (ImageView) findViewById(R.id.button_back_to_trip);
		backButtonIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so this exit uses the push-left animation instead of the
		// default one.
		overridePendingTransition(R.animator.push_left_in, R.animator.push_left_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button behaves exactly like back, including the animation.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}

	}
	
	/**
	 * Runs on every return to this screen, so a place selected meanwhile moves the camera there at
	 * a fixed height of 1000.0. With no selected place, the camera fits the trip's sector instead,
	 * and a NaN sector leaves it where it is. With no current trip, neither the title nor the
	 * camera changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CompleteTrip trip = _model.getCurrentCompleteTrip();
		if (trip != null) {
			getActionBar().setTitle(trip.getTrip().getTitle());
			Place place = _model.getSelectedPlace();
			if (place != null) {
				_widget.setCameraPosition(new Geodetic3D(place.getPosition(), 1000.0));
			}
			else {
				Sector sector = trip.getCalculateTripSector();
				if (!sector.isNan()) {
					_widget.setCameraPosition(_widget.getG3MContext().getPlanet().getDefaultCameraPosition(sector));
				}
			}
		}
	}

}
