package com.evvovio.trip.base;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at _url, which a subclass sets before calling onCreate.
 */
public class WebViewActivity extends Activity {

	protected String _url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(_url);
	}
}
