// The README's start: runs the server stand-in and opens the app's launcher on Robolectric as a phone
// would, then prints the screen that it opened (its activity and visible texts).
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.trip.base.LauncherActivity;
import com.evvovio.trip.util.InternalStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		String email = System.getProperty("start.email");
		if (email != null) {
			// Stored as an earlier login stores it.
			InternalStorageManager.instance().writeFile(email, System.getProperty("start.password", ""));
		}
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent opened = null;
		// Up to 500 rounds of about 20 ms wait for a started activity; if none comes, opened stays
		// null and the next step throws.
		for (int i = 0; i < 500 && opened == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			opened = shadowOf(launcher).getNextStartedActivity();
			Thread.sleep(20);
		}
		Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
				.asSubclass(Activity.class), opened).setup().get();
		// Another 100 rounds, about 2 s, pass before the screen is read.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
		out.append("Title: ").append(screen.getTitle()).append('\n');
		print(screen.getWindow().getDecorView(), out);
		System.out.println(out);
		StubServer.stop();
	}

	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
