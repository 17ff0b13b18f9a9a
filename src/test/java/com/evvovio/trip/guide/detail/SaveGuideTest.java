/*
 * Robolectric tests for saving a guide for offline use from the guide detail screen. The helpers
 * fake a Wi-Fi connection, press the save button, press a button on the newest dialog containing a
 * given text, and collect shown dialogs by their visible text. Each UI step idles the main looper,
 * so dialogs and toasts are in place before the next check. The tests cover a full save followed
 * by an offline read, the Wi-Fi requirement with a failed tile download, and the rating prompt
 * that each save click runs. The @After method brings back the stub server that some tests stop.
 */
package com.evvovio.trip.guide.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;
import com.evvovio.trip.place.detail.PlaceDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SaveGuideTest extends EvvovioTestCase {

	/**
	 * Both texts are matched as substrings of a dialog's text, not as whole messages.
	 */
	private static final String CONFIRM = "save this guide for offline use", RATE = "Rate this app";

	@After
	public void restartServer() {
		StubServer.start();
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void savedGuideShowsItsPublicationsOffline() {
		// The network is set to Wi-Fi before saving, since without it the save stops at a toast
		// (see the next test).
		wifi();
		GuideDetailActivity guide = GuideDetailTest.openGuide("Madrid in two days");
		save(guide);
		click(CONFIRM, AlertDialog.BUTTON_POSITIVE);
		// Looked up right after confirming and kept, so its final state can be checked once the
		// save ends.
		ProgressDialog progress = (ProgressDialog) dialogs(guide.getString(R.string.downdload_in_progress)).get(0);
		// ~2500 tiles take some seconds, more on a busy machine; the app's watchdog allows 60 s without progress.
		idleUntil("guide saved", () -> guide.getString(R.string.guide_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		// With the server stopped, the place and its publications can only come from what the save
		// stored.
		StubServer.stop();
		GuideDetailActivity offline = GuideDetailTest.openGuide("Madrid in two days");
		GuideDetailTest.tapChild(offline, 0, 0);
		PlaceDetailActivity place = next(offline, PlaceDetailActivity.class);
		idleUntil("publications kept by the save", () -> texts(place.getWindow().getDecorView()).contains("Plaza Mayor was built"));
	}

	@Test
	public void withoutWifiNothingStartsAndAFailedTileEndsInOneAlert() {
		GuideDetailActivity guide = GuideDetailTest.openGuide("Madrid in two days");
		// Counted before the click, so the check below proves the click showed no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		save(guide);
		assertEquals(guide.getString(R.string.this_action_can_only_be_performed_if_device_is_connected_by_wifi),
				ShadowToast.getTextOfLatestToast());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// A failed Wi-Fi check leaves no saver manager in the model.
		assertNull(model().getSaverManager());

		wifi();
		// From here on every tile request fails.
		StubServer.stop();
		save(guide);
		click(CONFIRM, AlertDialog.BUTTON_POSITIVE);
		String error = guide.getString(R.string.download_error);
		idleUntil("download error", () -> !dialogs(error).isEmpty());
		// Cancelling and then draining the queued downloads lets any later failure show its alert
		// before the count, so a count of one covers every failed tile.
		model().cancelSaving();
		drainDownloads();
		assertEquals(1, dialogs(error).size());
		// The first progress dialog must be closed after the failure.
		assertFalse(dialogs(guide.getString(R.string.downdload_in_progress)).get(0).isShowing());
		assertFalse(guide.getString(R.string.guide_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eachSaveClickRunsTheRatingPrompt() {
		wifi();
		GuideDetailActivity guide = GuideDetailTest.openGuide("Madrid in two days");
		// Each click adds one rating dialog to the shown list, and the confirm dialog is dismissed
		// with its negative button.
		for (int clicks = 1; clicks <= 2; clicks++) {
			save(guide);
			assertEquals(clicks, dialogs(RATE).size());
			click(CONFIRM, AlertDialog.BUTTON_NEGATIVE);
		}
		// "Later" waits for a day and one more launch, so the next click doesn't show it.
		click(RATE, AlertDialog.BUTTON_NEUTRAL);
		save(guide);
		assertEquals(2, dialogs(RATE).size());
	}

	private static void wifi() {
		// Registers a connected Wi-Fi network both by type and as the active network.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	private static void save(GuideDetailActivity guide) {
		guide.findViewById(R.id.btn_save).performClick();
		// Idling runs the work posted by the click, so the dialogs and toasts it causes exist
		// before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(String dialogText, int button) {
		List<Dialog> found = dialogs(dialogText);
		((AlertDialog) found.get(found.size() - 1)).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Dialog> dialogs(String text) {
		List<Dialog> found = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// A dialog matches when the text gathered from its whole decor view contains the given
			// text.
			if (texts(dialog.getWindow().getDecorView()).contains(text)) {
				found.add(dialog);
			}
		}
		return found;
	}

	/** Waits until the downloader has taken every request queued so far (it takes them in order). */
	private static void drainDownloads() {
		boolean[] taken = {false};
		// Marker request: its download or its error sets the flag, but a cancel does not, so a
		// cancelled marker would leave the wait unmet.
		model().getContext().getDownloader().requestBuffer(new URL("http://tiles.osm.example/"), 0, TimeInterval.zero(), false,
				new IBufferDownloadListener() {
					public void onDownload(URL url, IByteBuffer buffer, boolean expired) { taken[0] = true; }
					public void onError(URL url) { taken[0] = true; }
					public void onCancel(URL url) { }
					public void onCanceledDownload(URL url, IByteBuffer buffer, boolean expired) { }
				}, true);
		idleUntil("the queued downloads", () -> taken[0]);
	}
}
