// Stand-in for Play services analytics' tracker (not served here): a hit is only logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "hit " + hit);
	}
}
