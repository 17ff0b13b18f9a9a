/*
 * Reads the path and the source from its intent, shows the decoded picture and answers its caller
 * through setResult. The cancel button reuses onBackPressed, so both ways out return the same
 * canceled result.
 */
package com.evvovio.trip.place.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvovio.trip.R;

/**
 * Previews the picture at IMAGE_PATH. Submit returns RESULT_OK with IMAGE_PATH; cancel or back
 * returns RESULT_CANCELED with the PREVIEW_SOURCE it was given.
 */
public class SubmitPhotoActivity extends Activity {

	private String _imagePath;
	private int _previewSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_photo);
		_imagePath = getIntent().getStringExtra("IMAGE_PATH");
		// Defaults to 0 when the caller sends no PREVIEW_SOURCE. The value is only handed back,
		// never used here.
		_previewSource = getIntent().getIntExtra("PREVIEW_SOURCE", 0);
		((ImageView) findViewById(R.id.photo_preview)).setImageBitmap(BitmapFactory.decodeFile(_imagePath));
		findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish() for the caller to receive it.
				setResult(RESULT_OK, new Intent().putExtra("IMAGE_PATH", _imagePath));
				finish();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent().putExtra("PREVIEW_SOURCE", _previewSource));
		finish();
	}
}
