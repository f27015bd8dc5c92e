/*
 * Exercises the gesture lock screen in its set, authenticate and hot-authenticate modes by feeding
 * synthetic touch strokes to its pattern view. open starts the activity with the mode extra, draw
 * turns cell indexes into one stroke, and prefs and text read back the saved entry and the hint
 * line. The tests share the default preferences with the app, so a seeded entry decides which
 * stroke counts as right.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quadelor.walkwebclient.LockScreenActivity.PatternMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

	private static LockScreenActivity open(PatternMode mode) {
		Intent intent = new Intent(WalkApplication.getInstance(), LockScreenActivity.class);
		intent.putExtra(LockScreenActivity.PATTERN_MODE, mode);
		return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
	}

	/** Draws the cells (0..8, row by row) on the activity's pattern view with one stroke. */
	private static void draw(LockScreenActivity activity, int... cells) {
		View view = activity.findViewById(R.id.lockview);
		// The view must already be laid out, because at zero size every event would land at its
		// origin.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		long t = SystemClock.uptimeMillis();
		// The loop runs one step past the last cell so that the final event is an up on that cell.
		// For cells 0 and 1 this gives a down on 0, a move to 1 and an up on 1. The cells must not
		// be empty, since the index below would then be -1.
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each event hits the centre of its cell, with column cell % 3 and row cell / 3, so
			// cell 5 lands at x = width × 2.5 / 3 and y = height × 1.5 / 3.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
					view.getWidth() * (cell % 3 + 0.5f) / 3, view.getHeight() * (cell / 3 + 0.5f) / 3, 0));
		}
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(WalkApplication.getInstance());
	}

	private static String text(LockScreenActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_pattern_input_info)).getText().toString();
	}

	@Test
	public void setThenAuthenticateOpensHomeScreen() {
		LockScreenActivity activity = open(PatternMode.Set);

		// A two-cell stroke is refused as too short, nothing is saved and the set hint stays.
		draw(activity, 0, 1);
		assertEquals("密码长度过短,请重新设置", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("patternentry", ""));
		assertEquals(LockScreenActivity.HINT_SET_PATTERN, text(activity));

		draw(activity, 0, 1, 2, 5, 1); // 1 again is not added twice
		// This is the entry saved for the stroke 0, 1, 2, 5, which the next draw then
		// authenticates with.
		assertEquals("00010212", prefs().getString("patternentry", ""));
		assertEquals(LockScreenActivity.HINT_AUTH_PATTERN, text(activity));

		draw(activity, 0, 1, 2, 5);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fiveWrongPatternsReturnToLoginAndClearSavedEntries() {
		// Seeds a saved entry and digest so the screen has something to check against and
		// something to clear.
		prefs().edit().putString("patternentry", "00010212").putString("passworddigest", "digest").commit();
		LockScreenActivity activity = open(PatternMode.Authencate);

		for (int i = 1; i <= 4; i++) {
			draw(activity, 0, 3, 6);
		}
		assertEquals("手势密码累计错误4次，还有1次机会", text(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("00010212", prefs().getString("patternentry", ""));

		draw(activity, 0, 3, 6);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The fallback "x" shows that both keys are kept as empty strings rather than removed.
		assertEquals("", prefs().getString("patternentry", "x"));
		assertEquals("", prefs().getString("passworddigest", "x"));
	}

	@Test
	public void resumeAfterBackgroundShowsHotLockScreenWhichReturns() throws Exception {
		prefs().edit().putString("patternentry", "00010212").commit();
		ActivityController<ChangePwdActivity> controller =
				Robolectric.buildActivity(ChangePwdActivity.class).setup().pause();
		// The app notices the background state asynchronously, so the test waits for it before
		// resuming.
		TestSupport.waitUntil(() -> WalkApplication.getInstance().isInBackground());
		controller.resume();

		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PatternMode.HotAuthencate, next.getSerializableExtra(LockScreenActivity.PATTERN_MODE));

		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, next).setup().get();
		draw(lock, 0, 1, 2, 5);
		assertTrue(lock.isFinishing());
		// A hot unlock only finishes the lock screen, returning to the paused activity instead of
		// opening the home screen.
		assertNull(shadowOf(lock).getNextStartedActivity());
	}
}
