/*
 * Opens the account recovery page in a web view by setting the inherited _url field before the
 * base activity's onCreate runs.
 */
package com.evvovio.trip.login;

import android.os.Bundle;

import com.evvovio.trip.base.WebViewActivity;

public class RetrievePasswordWebViewActivity extends WebViewActivity {

	private static final String RETRIEVE_PASSWORD_URL = "http://travelapp.example/app/recover-account";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_url = RETRIEVE_PASSWORD_URL;
		super.onCreate(savedInstanceState);
	}
}
