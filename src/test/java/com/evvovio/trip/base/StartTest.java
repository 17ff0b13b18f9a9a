/*
 * Checks the start screens. With no stored login the launcher goes straight to the recommended
 * guides. The login screen's two links open web screens that load the register page and the
 * account-recovery page.
 */
package com.evvovio.trip.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.login.LoginActivity;
import com.evvovio.trip.login.RegisterWebViewActivity;
import com.evvovio.trip.login.RetrievePasswordWebViewActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends EvvovioTestCase {

	@Test
	public void launcherWithNothingStoredOpensRecommendedGuides() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// No idling is needed: with nothing stored, the launcher starts the next screen directly
		// in onCreate.
		next(launcher, RecommendedGuidesActivity.class);
	}

	@Test
	public void registerAndRecoverPagesLoadTheirUrls() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(com.evvovio.trip.R.id.create_account).performClick();
		RegisterWebViewActivity register = next(login, RegisterWebViewActivity.class);
		assertEquals("http://travelapp.example/app/register", shadowOf(webView(register)).getLastLoadedUrl());

		// The same login activity is reused. next() takes the next started intent, so each click
		// is checked against its own screen.
		login.findViewById(com.evvovio.trip.R.id.forgot_password).performClick();
		RetrievePasswordWebViewActivity recover = next(login, RetrievePasswordWebViewActivity.class);
		assertEquals("http://travelapp.example/app/recover-account", shadowOf(webView(recover)).getLastLoadedUrl());
	}

	private static WebView webView(WebViewActivity activity) {
		// WebViewActivity sets a bare WebView as its content view, so the WebView is the first
		// child of the content frame.
		return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
