/*
 * Signs a user in from an email and password form and opens the home screen on success. doLogin
 * reads both fields, shows a blocking progress dialog and hands a login request to the model's
 * downloader. The outcome comes back through the UserStatusListener callbacks, which this activity
 * registers on the shared model in onResume and clears in onPause. On success the credentials are
 * written to internal storage and the activity is replaced by UserHomeActivity. On failure an
 * alert shows the error. Two links open the registration and password recovery web views.
 */
package com.evvovio.trip.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.listener.UserLoginDownloadListener;
import com.evvovio.trip.commons.listener.UserStatusListener;
import com.evvovio.trip.user.home.UserHomeActivity;
import com.evvovio.trip.util.InternalStorageManager;
import com.evvovio.trip.util.ViewUtil;

import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class LoginActivity extends EvvovioBaseActivity implements UserStatusListener{

	/**
	 * Only launchAuthenticatingDialog creates this, so both login callbacks expect doLogin to have
	 * started a request first.
	 */
	private ProgressDialog _authenticatingDialog = null;
	private EditText _emailEditText;
	private EditText _passEditText;
	
    /**
     * Read in doLogin and kept until onUserLogged, so the credentials that are stored are the ones
     * that were sent, not whatever the fields hold later.
     */
    private String _email;
    private String _password;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_login;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Button accessButton = (Button) findViewById(R.id.button_access);
		accessButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		TextView tvForgotPassword = (TextView) findViewById(R.id.forgot_password);
		tvForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RetrievePasswordWebViewActivity.class);
				startActivity(intent);
			}
		});
		TextView tvCreateAccount = (TextView) findViewById(R.id.create_account);
		tvCreateAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterWebViewActivity.class);
				startActivity(intent);
			}
		});
		_emailEditText = (EditText) findViewById(R.id.edit_email);
		_passEditText = (EditText) findViewById(R.id.edit_password);
	}
	
    @Override
    protected void onResume() {
        // Registering here and clearing the listener in onPause means login results reach this
        // activity only while it is in the foreground.
        getModel().setUserStatusListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        getModel().setUserStatusListener(null);
        super.onPause();
    }
    
    @Override
    public void onUserLogged() {
        _authenticatingDialog.dismiss();
        InternalStorageManager.instance().writeFile(_email, _password);
        startUserHomeActivity();
    }

    @Override
    public void onUserNoLogged(String error) {
        _authenticatingDialog.dismiss();
        ViewUtil.showAlertMessage(this, R.string.warning, error);
    }

    @Override
    public void dispose() {
    }
    
    public void doLogin() {
    	_email = _emailEditText.getText().toString();
        _password = _passEditText.getText().toString();
		// Both fields must be non-empty. A blank field only shows a toast and sends no request. A
		// field holding just a space counts as non-empty and still goes through.
		if(!TextUtils.isEmpty(_email) && !TextUtils.isEmpty(_password)) {
			launchAuthenticatingDialog();
			
			final URL url = getModel().getEvvovioAPI().getUserLoginURL(_email, _password);
			// Nothing here handles the response. It goes to a UserLoginDownloadListener built on
			// the shared model, and the dialog stays up until onUserLogged or onUserNoLogged
			// dismisses it.
			getModel().getContext().getDownloader().requestBuffer(url, 10000L, TimeInterval.zero(), false, new UserLoginDownloadListener(getModel()), false);
		}
		else {
			ViewUtil.showToast(R.string.please_type_your_email_and_password);
		}
	}

    private void launchAuthenticatingDialog() {
        String dialogTitle = getResources().getString(R.string.title_please_wait);
        String dialogMessage = getResources().getString(R.string.text_authenticating);
        // The dialog is indeterminate and not cancelable, so the back key cannot hide it and the
        // user cannot send a second login while one is pending.
        _authenticatingDialog = ProgressDialog.show(this, dialogTitle, dialogMessage, true);
        _authenticatingDialog.setCancelable(false);
    }
    
    private void startUserHomeActivity() {
    	Intent intent = new Intent(this, UserHomeActivity.class);
        startActivity(intent);
		// Finishing removes the login screen from the back stack, so pressing back on the home
		// screen does not return here.
		finish();
    }
}
