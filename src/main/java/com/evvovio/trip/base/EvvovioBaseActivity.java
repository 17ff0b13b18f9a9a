/*
 * Base for screens that set a layout chosen by the subclass in onCreate. They reach the
 * process-wide model through EvvovioApplication and the location-service check through
 * EvvovioUtils.
 */
package com.evvovio.trip.base;

import android.app.Activity;
import android.os.Bundle;

import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.util.EvvovioUtils;

public abstract class EvvovioBaseActivity extends Activity {

	protected abstract int getLayoutResourceId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
	}

	protected EvvovioModel getModel() {
		return EvvovioApplication.instance().getModel();
	}

	protected boolean checkIfLocationManagerEnabled() {
		return EvvovioUtils.isLocationManagerEnabled(this);
	}
}
