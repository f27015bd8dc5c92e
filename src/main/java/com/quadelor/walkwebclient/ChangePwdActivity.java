/*
 * Collects a new password twice, checks that both fields are filled and equal, and then hands the
 * value to AccountManager.changePassword on a background thread. ChangePasswordTask hides the form
 * and shows the progress view while it runs, then restores both views. On SUCCESS it shows a toast
 * and closes the activity; on any other result it shows a failure toast and leaves the form open.
 * A checkbox switches both fields between plain and masked text. Only the newest task is kept in
 * mTask, and starting one cancels the one before it.
 */
package com.quadelor.walkwebclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.quadelor.walkwebclient.account.AccountManager;

public class ChangePwdActivity extends SafeActivity {

	private static final String TAG = ChangePwdActivity.class.getSimpleName();
	/**
	 * Latest password-change task; each valid submit cancels the previous one before replacing it.
	 */
	private ChangePasswordTask mTask = null;

	/**
	 * Field that failed validation in the last submit; reset to null at the start of every
	 * onChangePassword call.
	 */
	private View mFocusView = null;
	private View mProgress = null;
	private View mChangePwdForm = null;
	private EditText mEditNewPwdAgain = null;
	private EditText mEditNewPwd = null;
	private Button mBtn = null;
	private CheckBox mChx = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);

		mProgress = findViewById(R.id.change_pwd_progress);
		mChangePwdForm = findViewById(R.id.change_password_form);
		mEditNewPwd = (EditText)findViewById(R.id.edit_new_password);
		mEditNewPwdAgain = (EditText)findViewById(R.id.edit_new_password_again);
		mBtn = (Button)findViewById(R.id.button_change_password);
		mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChangePassword(v);
			}
		});
		mChx = (CheckBox)findViewById(R.id.chx_show_password); 
		mChx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Checked shows the text as typed; unchecked adds the password variation so input
				// is masked again.
				if(isChecked){
					mEditNewPwd.setInputType(InputType.TYPE_CLASS_TEXT); 
					mEditNewPwdAgain.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				else{
					mEditNewPwd.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEditNewPwdAgain.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
				// Changing the input type can move the cursor, so it is put back at the end of the
				// second field if that has text, otherwise at the end of the first field; e.g.
				// first field "abc" and second empty puts the cursor at 3 in the first.
				if(TextUtils.isEmpty(mEditNewPwdAgain.getText().toString())){
					mEditNewPwd.setSelection(mEditNewPwd.getText().length());
				}
				else{
					mEditNewPwdAgain.setSelection(mEditNewPwdAgain.getText().length());
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_pwd, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order (empty new, empty repeat, mismatch) and only the first failure is
	 * reported on its field; e.g. "abc" and "abd" flags the repeat field as not matching.
	 */
	public void onChangePassword(View v){
		mFocusView = null;
		String pwdNew = mEditNewPwd.getText().toString();
		String pwdAgain = mEditNewPwdAgain.getText().toString();

		if(TextUtils.isEmpty(pwdNew)){
			mFocusView = mEditNewPwd;
			mFocusView.requestFocus();
			mEditNewPwd.setError(getString(R.string.error_field_required));
		}
		else if(TextUtils.isEmpty(pwdAgain)){
			mFocusView = mEditNewPwdAgain;
			mFocusView.requestFocus();
			mEditNewPwdAgain.setError(getString(R.string.error_field_required));
		}
		else if(!pwdNew.equals(pwdAgain)){
			mFocusView = mEditNewPwdAgain;
			mFocusView.requestFocus();
			mEditNewPwdAgain.setError(getString(R.string.error_password_not_same));
		}
		else{
			// A cancelled AsyncTask does not reach onPostExecute, so only the newest request hides
			// and restores the form.
			if(mTask != null){
				mTask.cancel(true);
			}

			mTask = new ChangePasswordTask();
			// pwdAgain equals pwdNew here, so either value could be sent.
			mTask.execute(pwdAgain);
		}
	}

	private class ChangePasswordTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected void onPreExecute() {

			mChangePwdForm.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(
				String... pwds) {
			// Stays FAILURE unless exactly one password is passed in.
			Integer iRet = AccountManager.FAILURE;

			if(pwds.length != 1){

			}
			else{
				AccountManager am = new AccountManager(ChangePwdActivity.this);

				iRet = am.changePassword(pwds[0]);
			}

			return iRet;
		}

		@Override
		protected void onPostExecute(
				Integer result) {
			mChangePwdForm.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.INVISIBLE);

			// Success closes the screen; failure keeps the form visible and focused so the user
			// can retry.
			if(result == AccountManager.SUCCESS){
				Toast.makeText(ChangePwdActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
				ChangePwdActivity.this.finish();
			}
			else{
				Toast.makeText(ChangePwdActivity.this, "密码修改失败", Toast.LENGTH_LONG).show();
				mChangePwdForm.requestFocus();
			}


		}
	}
}
