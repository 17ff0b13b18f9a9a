package com.evvovio.trip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.commons.model.EvvovioModel;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.util.InternalStorageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/**
 * Runs the app on Robolectric against the server stand-in. The app caches its context, model and
 * stored login in static fields, which are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvvovioTestCase.NoPackageMonitor.class)
public abstract class EvvovioTestCase {

	/** Robolectric's package manager lacks the package-monitor callback that the share provider registers. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class NoPackageMonitor {
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}
	}

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@After
	public void resetStatics() throws Exception {
		for (String name : new String[] {"_context", "_model", "_connectivityManager"}) {
			setStatic(EvvovioUtils.class, name, null);
		}
		restartStorage();
	}

	/** Starts the app's stored-login singleton anew, as a new process reads what an earlier one stored. */
	protected static void restartStorage() throws Exception {
		setStatic(InternalStorageManager.class, "_instance", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static EvvovioModel model() {
		return EvvovioApplication.instance().getModel();
	}

	/**
	 * Runs the main looper until the condition holds; the downloader answers from its threads. The
	 * limit is the app's own save watchdog, 60 s.
	 */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the activity that the given one started, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Every visible text under the view, joined by newlines. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
