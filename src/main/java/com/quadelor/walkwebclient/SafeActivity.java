/*
 * Base activity that asks for pattern authentication when the app returns from the background. In
 * safe mode, onPause starts the application's transition timer. On resume, if the application
 * reports being in the background, it opens LockScreenActivity in HotAuthencate mode. The timer is
 * stopped on every resume.
 */
package com.quadelor.walkwebclient;

import android.app.Activity;
import android.content.Intent;

public abstract class SafeActivity extends Activity {
	private static final String TAG = SafeActivity.class.getSimpleName();
	
	@Override
	public void onPause() {
		super.onPause();

		if (WalkApplication.getInstance().isInSafeMode()) {
			WalkApplication.getInstance().startActivityTransitionTimer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (WalkApplication.getInstance().isInBackground()) {
			// This app was closed then reopen.
			// Stop the timer then do your operation here
			
			WalkApplication.getInstance().stopActivityTransitionTimer();
			Intent intent = new Intent(this, LockScreenActivity.class);
			intent.putExtra(LockScreenActivity.PATTERN_MODE, LockScreenActivity.PatternMode.HotAuthencate);
			startActivity(intent);
		}
		// Also stops the timer when the app did not come back from the background.
		WalkApplication.getInstance().stopActivityTransitionTimer();
	}
}
