/*
 * Tests photo posting from the place detail screen by playing the camera app, the gallery and the
 * media store under Robolectric. placeWithCamera declares a camera feature and a capture activity,
 * registers the Media provider and presses the post photo button. shoot answers the capture intent
 * by writing a JPEG at the uri the app gave, and result hands the SubmitPhotoActivity's result
 * back to the place detail. Every helper pops the next started activity from the place detail's
 * shadow, so they must be called in the order in which the app starts activities. Server checks
 * reuse PostCommentTest's helpers.
 */
package com.evvovio.trip.place.detail;

import static com.evvovio.trip.place.detail.PostCommentTest.dialog;
import static com.evvovio.trip.place.detail.PostCommentTest.latestTitle;
import static com.evvovio.trip.place.detail.PostCommentTest.openPlace;
import static com.evvovio.trip.place.detail.PostCommentTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evvovio.trip.EvvovioTestCase;
import com.evvovio.trip.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostPhotoTest extends EvvovioTestCase {

	@Test
	public void cameraPhotoIsListedByTheServer() throws Exception {
		PlaceDetailActivity place = placeWithCamera();
		// Item 0 of the SELECT_PHOTO list leads to the capture intent that shoot asserts. Item 1
		// leads to the chooser in the gallery test.
		shadowOf(dialog(place, "SELECT_PHOTO")).clickOnItem(0);
		// The cancelled shot is 40 by 30 and the submitted one is 48 by 36, so the size check on
		// the uploaded image tells the two apart.
		SubmitPhotoActivity preview = shoot(place, 40, 30);
		preview.findViewById(R.id.button_cancel).performClick();
		result(place, preview);
		// No button is pressed after the cancel, so the cancel itself must have started a new
		// capture intent, which shoot then pops.
		submit(place, shoot(place, 48, 36));
		idleUntil("uploaded alert", () -> latestTitle().equals(place.getString(R.string.photo_has_been_uploaded)));

		// The first listed picture is downloaded and decoded at hd size. Its 48 by 36 size shows
		// that the submitted shot reached the server with its size unchanged.
		JSONArray list = server("place.get.pictures&place_id=102&pic_size=hd").getJSONArray("list");
		assertEquals(2, list.length());
		String url = list.getJSONObject(0).getString("url");
		assertTrue(url, url.startsWith("http://img.tripsite.example/up/"));
		Bitmap uploaded;
		try (InputStream in = new java.net.URL(url).openStream()) {
			uploaded = BitmapFactory.decodeStream(in);
		}
		assertEquals(48, uploaded.getWidth());
		assertEquals(36, uploaded.getHeight());

		// With the token replaced, the third upload must fail. The alert must say so, and the
		// server must still list two pictures.
		model().getUserCurrent().getUser().setToken("expired");
		place.findViewById(R.id.button_post_picture).performClick();
		shadowOf(dialog(place, "SELECT_PHOTO")).clickOnItem(0);
		submit(place, shoot(place, 20, 20));
		idleUntil("not uploaded alert", () -> latestTitle().equals(place.getString(R.string.photo_has_not_been_uploaded)));
		assertEquals(2, server("place.get.pictures&place_id=102").getJSONArray("list").length());
	}

	private static void submit(PlaceDetailActivity place, SubmitPhotoActivity preview) {
		preview.findViewById(R.id.button_submit).performClick();
		result(place, preview);
	}

	@Test
	public void galleryPictureReachesThePreview() throws Exception {
		// Media.path is static and is read by the provider's query, so it is set before anything
		// can ask for the gallery image. The file is a 64 by 20 JPEG.
		Media.path = jpeg(File.createTempFile("gallery", ".jpg"), 64, 20).getAbsolutePath();
		PlaceDetailActivity place = placeWithCamera();
		shadowOf(dialog(place, "SELECT_PHOTO")).clickOnItem(1);
		Intent chooser = gallery(place);
		// The picked content uri is answered by Media.query, which returns path whatever the uri
		// is. The preview width of 64 proves that this file was loaded.
		shadowOf(place).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		SubmitPhotoActivity preview = next(place, SubmitPhotoActivity.class);
		assertEquals(64, ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.photo_preview)).getDrawable()).getBitmap().getWidth());
		preview.findViewById(R.id.button_cancel).performClick();
		result(place, preview);
		// gallery pops the next started activity, so this passes only if cancelling the preview
		// started a fresh chooser.
		gallery(place);
	}

	@Test
	public void withoutCameraOnlyTheWarningShows() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		PlaceDetailActivity place = openPlace();
		place.findViewById(R.id.button_post_picture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(place.getString(R.string.text_no_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without the camera feature, no SELECT_PHOTO fragment may be created; only the no-camera
		// alert is shown.
		assertNull(place.getFragmentManager().findFragmentByTag("SELECT_PHOTO"));
	}

	/** A camera and a camera app, then the place's post photo button. */
	private static PlaceDetailActivity placeWithCamera() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		// An activity answering ACTION_IMAGE_CAPTURE is registered so that the capture intent
		// resolves. Robolectric only records started activities, so this component is never run.
		camera.activityInfo = shadowOf(pm).addActivityIfNotPresent(new ComponentName("camera.test", "camera.test.Camera"));
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(Media.class, "media");
		PlaceDetailActivity place = openPlace();
		place.findViewById(R.id.button_post_picture).performClick();
		return place;
	}

	/** Plays the camera app: writes a JPEG where the app asked and returns; the preview opens. */
	private static SubmitPhotoActivity shoot(PlaceDetailActivity place, int width, int height) throws Exception {
		Intent camera = shadowOf(place).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT is the file uri the app chose. The JPEG is written to its path, and the
		// reply is RESULT_OK with no data intent, as a camera app gives when it was handed an
		// output uri.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), width, height);
		shadowOf(place).receiveResult(camera, Activity.RESULT_OK, null);
		SubmitPhotoActivity preview = next(place, SubmitPhotoActivity.class);
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.photo_preview)).getDrawable()).getBitmap();
		// Only the width is compared with the request, so a preview that keeps the width passes.
		assertEquals(width, shown.getWidth());
		return preview;
	}

	private static Intent gallery(PlaceDetailActivity place) {
		Intent chooser = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		return chooser;
	}

	/** Hands the preview's result back to the place detail, which started it for a result. */
	private static void result(PlaceDetailActivity place, SubmitPhotoActivity preview) {
		// The preview must be finishing, meaning it set a result and called finish. Passing its
		// own starting intent lets the place detail match the result to the request it made.
		assertTrue(preview.isFinishing());
		shadowOf(place).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		// Work the place detail posts while handling the result runs here, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough, because only its width and height are checked after upload
			// and download.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Plays the media store: the gallery's one image lies at path; scanning a camera file keeps its uri. */
	public static class Media extends ContentProvider {
		/**
		 * The field is static because Robolectric creates the provider instance itself; the test
		 * sets the value and the provider reads it.
		 */
		static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The returned EXTRA_STREAM is a file uri built from arg alone, and path is not used.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row has one value, so the projection must name exactly one column; MatrixCursor
			// rejects a row of another length.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as a JPEG image.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
