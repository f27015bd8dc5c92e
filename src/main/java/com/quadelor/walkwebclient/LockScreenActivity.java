/*
 * Shows a pattern grid with the user's avatar and either checks the drawn pattern against the one
 * stored in the default SharedPreferences or stores a new one. The mode comes from the
 * PATTERN_MODE intent extra and defaults to Authencate. A pattern is encoded as a string of row
 * and column digits for each cell. A correct pattern in Authencate opens MasterActivity, while in
 * HotAuthencate it only closes this screen. Set saves the pattern and switches to Authencate. A
 * timeout counted from onCreate, or five wrong attempts, sends the user to LoginActivity.
 */
package com.quadelor.walkwebclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.util.LockPatternView;

import java.util.Iterator;
import java.util.List;

public class LockScreenActivity extends SafeActivity implements LockPatternView.OnPatternListener, View.OnClickListener
{
	public enum PatternMode{
		/**
		 * Authencate opens MasterActivity after success, HotAuthencate just closes after success
		 * and exits everything on back, and Set records a new pattern.
		 */
		Authencate, HotAuthencate, Set;
	}
	public static final String PATTERN_MODE = "pattern_mode";

	/**
	 * Format template whose two %d values are the failures so far and the attempts left.
	 */
	public static final String HINT_ERROR_TIMES = "手势密码累计错误%d次，还有%d次机会"; 
	public static final String HINT_AUTH_PATTERN = "请输入手势密码进行验证";
	public static final String HINT_SET_PATTERN = "请设置新的手势密码";
	/**
	 * Static, so it is shared by all instances; it is reset on every onCreate and checked on each
	 * detected pattern.
	 */
	private static long AUTHENCATION_START_TIME = 0;

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long AUTH_VALID_TIME = 60 * 60 * 1000l; // 60min
	private static final String TAG = LockScreenActivity.class.getSimpleName();
	private LockPatternView mLockPatternView;
	private TextView mTextView;
	private ImageView mAvatarView;
	private PatternMode mMode = PatternMode.Authencate;
	private int mOnCreateTimes = 0;
	/**
	 * Wrong attempts in this instance; reset in onCreate.
	 */
	private int	mTries = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, String.format("OnCreateTimes:%d", ++mOnCreateTimes));

		getActionBar().hide();

		setContentView(R.layout.activity_lock_screen);
		mTries = 0;

		// A missing extra yields null, which falls back to Authencate.
		mMode = (PatternMode) getIntent().getSerializableExtra(PATTERN_MODE);
		if(mMode == null){
			mMode = PatternMode.Authencate;
		}
		AUTHENCATION_START_TIME = System.currentTimeMillis();
		initLayout(mMode);
	}

	@Override
	public void onBackPressed() {
		
		// In HotAuthencate, back closes all registered safe activities and this one, rather than
		// returning to the screen it covers.
		if(mMode == PatternMode.HotAuthencate){
			WalkApplication.getInstance().finishSafeActivities();
			finish();
		}
		else{
			super.onBackPressed();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;

		// The back key is handled the same way here and consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && mMode == PatternMode.HotAuthencate){
			WalkApplication.getInstance().finishSafeActivities();
			finish();
		}
		else{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	private void initLayout(PatternMode mode)
	{
		mLockPatternView = (LockPatternView) findViewById(R.id.lockview);
		mLockPatternView.setOnPatternListener(this);

		mAvatarView = (ImageView)findViewById(R.id.image_avatar);
		mAvatarView.setImageDrawable(AccountManager.getUserAvatarDrawable(80));

		mTextView = (TextView) findViewById(R.id.text_pattern_input_info);

		if (mMode == PatternMode.Set){
			mTextView.setText(HINT_SET_PATTERN);
		} else {
			mTextView.setText(HINT_AUTH_PATTERN);
		}
	}

	@Override
	public void onPatternStart()
	{
	}

	@Override
	public void onPatternCleared()
	{
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
	{
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern)
	{
		//60分钟不操作,锁定,返回登录界面
		if( System.currentTimeMillis() - AUTHENCATION_START_TIME > AUTH_VALID_TIME){
			Toast.makeText(this, "长时间无操作，请重新登录", Toast.LENGTH_SHORT).show();
			WalkApplication.getInstance().finishSafeActivities();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			finish();
			return;
		}

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String pwdInDB = pref.getString(AccountManager.KEY_PATTERN_ENTRY, "");
		StringBuilder sb = new StringBuilder();

		// Each cell appends its row then its column; e.g. cells (0,0), (0,1), (1,1) give "000111".
		for (Iterator<LockPatternView.Cell> i = pattern.iterator(); i.hasNext();)
		{
			LockPatternView.Cell c = i.next();
			sb.append(c.getRow()).append(c.getColumn());
		}
		if (mMode == PatternMode.Authencate || mMode == PatternMode.HotAuthencate)
		{
			//login
			if (pwdInDB.equalsIgnoreCase(sb.toString()))
			{
				// Only Authencate opens MasterActivity; HotAuthencate just finishes.
				if(mMode == PatternMode.Authencate){
					Intent intent = new Intent(this, MasterActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
				finish();
			}
			else
			{
				mTries++;

				//5次后返回登录界面，要求重新登录。否则提示剩余次数
				if(mTries < 5){
					mTextView.setText(String.format(HINT_ERROR_TIMES, mTries, 5-mTries));
					mLockPatternView.clearPattern();
				}
				else{
					Toast.makeText(this, "手势密码错误超过5次，请重新登录", Toast.LENGTH_SHORT).show();
					// Both the stored password digest and the pattern are cleared, so a full login
					// is required next time.
					pref.edit().putString(AccountManager.KEY_PASSWORD_DIGEST, "").commit();
					pref.edit().putString(AccountManager.KEY_PATTERN_ENTRY, "").commit();
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					finish();
					return ;
				}
			}
		}
		else if (mMode == PatternMode.Set)
		{
			// Patterns shorter than 3 cells are rejected and nothing is stored.
			if (pattern.size() < 3)
			{
				Toast.makeText(this, "密码长度过短,请重新设置", Toast.LENGTH_SHORT).show();
				mLockPatternView.clearPattern();
				return;
			}

			pref.edit().putString(AccountManager.KEY_PATTERN_ENTRY, sb.toString()).commit();
			Toast.makeText(this, "手势密码设置成功,请使用新密码登录", Toast.LENGTH_LONG).show();
			mLockPatternView.clearPattern();
			// The same instance switches to Authencate, and initLayout resets the hint, so the
			// next correct pattern opens MasterActivity; mTries is not reset.
			mMode = PatternMode.Authencate;
			initLayout(mMode);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
	}


	@Override
	public void onClick(View v) {
		// Clicks routed to this listener open MasterActivity and close the lock screen without
		// checking a pattern.
		Intent intent = new Intent(this, MasterActivity.class);
		startActivity(intent);
		finish();
	}

}
