/*
 * Shows the login form filled from the default shared preferences, checks that both fields are
 * filled, saves the two check boxes and runs AccountManager.login on an AsyncTask. While the task
 * runs, the form is hidden behind a progress view and mTask blocks a second start. onPostExecute
 * clears mTask and shows the form again. On success it opens LockScreenActivity in Set mode or
 * MasterActivity, and finishes this activity; a failed login keeps the form and moves the focus
 * back to the password.
 */
package com.quadelor.walkwebclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadelor.walkwebclient.account.AccountManager;

/**
 * Login form: the saved username and the two boxes (save password, auto login) are shown from the
 * preferences. A login runs on a worker thread and opens the lock screen (to set a pattern when
 * none is set yet) or the master page.
 */
public class LoginActivity extends Activity {

	/**
	 * Non-null only while a login runs; onLogin checks it, and onPostExecute clears it on the UI
	 * thread.
	 */
	private LoginTask mTask = null;
	private SharedPreferences mPref = null;

	private View mProgress = null;
	private View mLoginForm = null;
	private EditText mEditUsername = null;
	private EditText mEditPassword = null;
	private CheckBox mChxSavePwd = null;
	private CheckBox mChxAutoLogin = null;
	private Button mBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView)findViewById(R.id.text_login_title)).setText(WalkApplication.getInstance().getAppName());
		mProgress = findViewById(R.id.login_progress);
		mLoginForm = findViewById(R.id.layout_login_form);
		mEditUsername = (EditText)findViewById(R.id.text_username);
		mEditPassword = (EditText)findViewById(R.id.edit_password);
		mChxSavePwd = (CheckBox)findViewById(R.id.chx_save_password);
		mChxAutoLogin = (CheckBox)findViewById(R.id.chx_auto_login);

		// Only the username is restored; the password box is never filled here, even when saving
		// the password is checked.
		mEditUsername.setText(mPref.getString(AccountManager.KEY_USERNAME, ""));
		mChxSavePwd.setChecked(mPref.getBoolean(AccountManager.KEY_SAVE_PASSWORD, false));
		mChxAutoLogin.setChecked(mPref.getBoolean(AccountManager.KEY_AUTO_LOGIN, false));

		mBtn = (Button)findViewById(R.id.button_login);
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLogin(v);
			}
		});
	}

	public void onLogin(View v) {
		// A login already running is left to finish.
		if (mTask != null) {
			return;
		}

		String username = mEditUsername.getText().toString();
		String password = mEditPassword.getText().toString();

		// The username is checked first, so with both fields empty only the username shows the
		// error and takes the focus; no task is started in either case.
		if (TextUtils.isEmpty(username)) {
			mEditUsername.requestFocus();
			mEditUsername.setError(getString(R.string.error_field_required));
		}
		else if (TextUtils.isEmpty(password)) {
			mEditPassword.requestFocus();
			mEditPassword.setError(getString(R.string.error_field_required));
		}
		else {
			// The boxes are saved first: login() reads KEY_SAVE_PASSWORD to decide whether the
			// digest is kept, and SplashActivity reads KEY_AUTO_LOGIN on the next start.
			mPref.edit().putBoolean(AccountManager.KEY_SAVE_PASSWORD, mChxSavePwd.isChecked())
				.putBoolean(AccountManager.KEY_AUTO_LOGIN, mChxAutoLogin.isChecked()).commit();

			mTask = new LoginTask();
			mTask.execute(username, password);
		}
	}

	private class LoginTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// INVISIBLE rather than GONE keeps the form's space in the layout while the progress
			// shows.
			mLoginForm.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// params: username, plain password; login() sends and keeps only its digest.
			AccountManager am = new AccountManager(LoginActivity.this);
			// Runs off the UI thread, so login() may block on the network; a new AccountManager is
			// made here and another in onPostExecute.
			return am.login(params[0], params[1], false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mTask = null;
			mLoginForm.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);

			if (result == AccountManager.SUCCESS) {
				Intent intent = null;
				AccountManager am = new AccountManager(LoginActivity.this);
				// needSetPattern() picks the next screen: a user without a gesture must set one
				// (Set mode) before reaching the master page.
				if (am.needSetPattern()) {
					intent = new Intent(LoginActivity.this, LockScreenActivity.class);
					intent.putExtra(LockScreenActivity.PATTERN_MODE, LockScreenActivity.PatternMode.Set);
				} else {
					intent = new Intent(LoginActivity.this, MasterActivity.class);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				// finish() takes the login screen off the back stack, so back from the next screen
				// does not return to it.
				finish();
			}
			else {
				// FAILURE has already shown the server's message from login().
				if (result == AccountManager.SERVER_ERROR) {
					Toast.makeText(LoginActivity.this, "无法连接服务器，请稍后再试", Toast.LENGTH_LONG).show();
				}
				// On any failure the fields keep their text, and the focus goes to the password so
				// it can be typed again.
				mEditPassword.requestFocus();
			}
		}
	}
}
