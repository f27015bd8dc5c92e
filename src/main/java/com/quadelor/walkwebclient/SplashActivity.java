/*
 * Shows the splash screen, then sends the user either to login or to the pattern lock screen. On
 * create it queues a data upgrade on the serial executor, shows the configured app name and starts
 * a scale animation on the background image. When the animation ends, a login task is queued on
 * the same serial executor, so it starts only after the upgrade task has finished. The login task
 * tries an automatic login from stored preferences, and its result picks the next activity before
 * the splash closes itself.
 */
package com.quadelor.walkwebclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.data.Upgrade;

/**
 * Splash screen: upgrades local data, plays the splash animation and then
 * tries an automatic login before moving on.
 */
public class SplashActivity extends Activity {
	private static final boolean AUTO_HIDE = true;

	private static final int AUTO_HIDE_DELAY_MILLIS = 10;

	private static final boolean TOGGLE_ON_CLICK = false;

	private static final int HIDER_FLAGS = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		
		setContentView(R.layout.activity_splash);

		UpgradeDataTask upgradeTask = new UpgradeDataTask();
		// The serial executor runs tasks one at a time in the order they are queued, so the login
		// task queued later waits for this upgrade.
		upgradeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		
		((TextView)findViewById(R.id.fullscreen_content)).setText(WalkApplication.getInstance().getAppName());
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(final Animation arg0) {
				// try automatic login once the splash animation is over
				final LoginTask task = new LoginTask();
		        // This task is queued behind the upgrade task, so the login only starts after the
		        // upgrade has run.
		        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		});
		findViewById(R.id.image_splash_bg).startAnimation(anim);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Finishes every activity registered through addSafeActivity and empties that registry.
		WalkApplication.getInstance().finishSafeActivities();
		super.onDestroy();
	}
	
	private class UpgradeDataTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(final String... urlAndParamets) {
        	// data upgrade
        	Upgrade.upgradeData(SplashActivity.this);
        	
            // The result is not used, because this task has no onPostExecute.
            return null;    
        }
    }
	
	private class LoginTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(final String... urlAndParamets) {
        	// The value -1 means no login was tried, and it is returned when the auto-login flag
        	// is off or the stored username or password digest is missing or empty.
        	Integer nResult = -1;
        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
    		boolean bAutoLogin = pref.getBoolean(AccountManager.KEY_AUTO_LOGIN, false); 
    		if(!bAutoLogin) {
    			nResult = -1;
    		} else {

				String strUsername = pref.getString(AccountManager.KEY_USERNAME, "");
				if(strUsername == null || strUsername.isEmpty()) {
					nResult = -1;
				} else {
					String strPassword = pref.getString(AccountManager.KEY_PASSWORD_DIGEST, "");
					if(strPassword == null || strPassword.isEmpty()) {
						nResult = -1;
					} else {
						AccountManager manager = new AccountManager(SplashActivity.this);
		                // The login result becomes the task result, which onPostExecute compares
		                // with AccountManager.SUCCESS.
		                nResult = manager.login(strUsername, strPassword, true);
					}
				}
				
    		}
    		

            return nResult;    
        }
        
		@Override
        protected void onPostExecute(Integer result) {
           Intent intent = null;
        
           
            // SUCCESS opens the lock screen in the authenticate pattern mode. Any other result (-1,
            // a failed login or SERVER_ERROR) opens the login screen.
            if (result != AccountManager.SUCCESS) {
				intent = new Intent(SplashActivity.this,  LoginActivity.class);
            } else {
				intent = new Intent(SplashActivity.this, LockScreenActivity.class);
				// This extra makes the lock screen check the user's pattern before going on.
				intent.putExtra(LockScreenActivity.PATTERN_MODE, LockScreenActivity.PatternMode.Authencate);
            }
            
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            
            // Finishing the splash removes it from the back stack, so the Back button cannot
            // return to it.
            finish();
            
            super.onPostExecute(result);
        }
	}
}
