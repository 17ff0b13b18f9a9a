/*
 * Builds the shared EvvovioModel once, when the process starts, and publishes the application
 * through a static instance. Activities and utilities reach the model and the action tracker
 * through instance(). The model is created from the map builder, the API key, the tubes URL, an
 * environment carrying the device language, and an icon image. Its widget is then attached from
 * the same builder.
 */
package com.evvovio.trip.base;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.evvovio.trip.commons.basic.AppEnvironment;
import com.evvovio.trip.commons.basic.EvvovioBuilder;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.util.EvvovioUtils;

import java.util.Locale;

import org.alnezo.mobile.generated.URL;
import org.alnezo.mobile.specific.G3MBuilder_Android;

/**
 * Creates the one model that every screen shares, before any screen opens.
 */
public class EvvovioApplication extends Application {

	private static final String API_KEY = "evvovio-android";
	private static final String TUBES_URL = "http://tubes.tripsite.example/";

	/**
	 * Set in onCreate, so instance() returns null until Android has created the Application.
	 */
	private static EvvovioApplication _instance;

	private EvvovioModel _model;
	private Tracker _actionTracker;

	public static EvvovioApplication instance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the model is built, so getModel() on this instance returns null until
		// the remaining lines of onCreate finish.
		_instance = this;
		_actionTracker = new Tracker();
		G3MBuilder_Android builder = new G3MBuilder_Android(this);
		_model = EvvovioBuilder.createEvvovioModel(builder, API_KEY, new URL(TUBES_URL),
				new AppEnvironment(Locale.getDefault().getLanguage()), EvvovioUtils.createIconImage());
		// The widget comes from the same builder that was passed to createEvvovioModel.
		_model.setWidget(builder.createWidget().getG3MWidget());
	}

	public EvvovioModel getModel() {
		return _model;
	}

	public Tracker getActionTracker() {
		return _actionTracker;
	}
}
