/*
 * Asks the user whether a photo should be taken or picked from the gallery. Each choice is
 * forwarded to the host activity, which onAttach requires to implement
 * SelectPhotoSourceDialogListener.
 */
package com.evvovio.trip.place.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvovio.trip.R;

public class SelectPhotoSourceDialogFragment extends DialogFragment {

	public static final String TAG = "SELECT_PHOTO";
	
	public interface SelectPhotoSourceDialogListener {
		public void onTakePhotoClick(SelectPhotoSourceDialogFragment dialog);

		public void onSelectFromGalleryClick(SelectPhotoSourceDialogFragment dialog);
	}
	
	// Use this instance of the interface to deliver action events
    private SelectPhotoSourceDialogListener _listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Built as non-cancelable, so the back key does not close the dialog and the user has to
		// pick an item.
		builder.setTitle(R.string.add_photo)
		       .setCancelable(false)
		       .setItems(R.array.photo_source_dialog_buttons, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		               // The item positions follow the order of photo_source_dialog_buttons: index
		               // 0 takes a photo and index 1 picks from the gallery. Any other index, such
		               // as a third array entry, only dismisses the dialog.
		               switch (which) {
					case 0:
						_listener.onTakePhotoClick(SelectPhotoSourceDialogFragment.this);
						break;
						
					case 1:
						_listener.onSelectFromGalleryClick(SelectPhotoSourceDialogFragment.this);
						break;

					default:
						dialog.dismiss();
						break;
					}
		           }
		    });
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is made at attach time, so a host without the interface fails at once
			// rather than on the first tap. The rethrown exception names that activity.
			_listener = (SelectPhotoSourceDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement SelectPhotoSourceDialogListener");
		}
	}
}
