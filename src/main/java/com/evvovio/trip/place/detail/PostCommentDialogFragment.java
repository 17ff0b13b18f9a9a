/*
 * Shows a dialog with one comment field and passes a click on Send to the hosting activity, which
 * reads the text through getComment(). The activity is captured as the listener when the fragment
 * attaches, before the dialog is created. The cancel button only closes the dialog.
 */
package com.evvovio.trip.place.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evvovio.trip.R;

public class PostCommentDialogFragment extends DialogFragment {

	/**
	 * Implemented by the host activity. onAttach casts the activity to this type.
	 */
	public interface PostCommentDialogListener {
		public void onSendCommentClick(PostCommentDialogFragment dialog);
	}

	private PostCommentDialogListener _listener;
	private EditText _commentEditText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_post_comment, null);
		// Kept so getComment() can read the text later. It stays null until onCreateDialog has
		// run.
		_commentEditText = (EditText) view.findViewById(R.id.edit_comment);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.post_comment)
		       .setView(view)
		       .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		               _listener.onSendCommentClick(PostCommentDialogFragment.this);
		           }
		       })
		       .setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	public String getComment() {
		return _commentEditText.getText().toString();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_listener = (PostCommentDialogListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity, so a host that lacks the interface
			// fails at attach time rather than on the first Send.
			throw new ClassCastException(activity.toString()
					+ " must implement PostCommentDialogListener");
		}
	}
}
