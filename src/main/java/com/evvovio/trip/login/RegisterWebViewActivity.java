/*
 * Opens the account registration page in a web view by setting the inherited _url field before the
 * base activity's onCreate runs.
 */
package com.evvovio.trip.login;

import android.os.Bundle;

import com.evvovio.trip.base.WebViewActivity;

public class RegisterWebViewActivity extends WebViewActivity {

	private static final String REGISTER_URL = "http://travelapp.example/app/register";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_url = REGISTER_URL;
		super.onCreate(savedInstanceState);
	}

}
