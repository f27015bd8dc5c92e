/*
 * Covers the login form and the splash's auto-login against one backend stub that the whole class
 * shares. Before each test the app config is rewritten to the stub's port. The tests then either
 * type credentials through login or seed the default preferences first. They check which screen
 * comes next and what AccountManager keeps in preferences. digest recomputes the value expected
 * for a stored password, so saved digests can be compared or seeded.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import backend.BackendStub;

import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.data.Upgrade;
import com.quadelor.walkwebclient.service.WebUtil;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static BackendStub backend;
	private SharedPreferences pref;

	@BeforeClass
	public static void startBackend() throws Exception {
		// One stub serves every test in the class, and stopBackend stops it once all of them have
		// run.
		backend = BackendStub.start(0, "stubs/backend/backend-data.txt");
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void pointAppAtBackend() throws Exception {
		// The config must carry the stub's port, so it is written again before every test.
		TestSupport.writeConfig(backend.getPort(), "TEST-LICENSE-KEY");
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String digest(String password) {
		// The test below compares this with the digest the app stored, so both must come from the
		// same computation.
		return WebUtil.Encrypt(password, "<ENCRYPTION_KEY>");
	}

	/** Opens the form, types the name and password, ticks both boxes if asked and presses login. */
	private LoginActivity login(String name, String password, boolean tickBoxes) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Signs out first so that a session from an earlier test cannot carry over into this
		// login.
		new AccountManager(activity).signOut();
		((EditText) activity.findViewById(R.id.text_username)).setText(name);
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		if (tickBoxes) {
			// Each click toggles its box, so this relies on both boxes starting unticked.
			activity.findViewById(R.id.chx_save_password).performClick();
			activity.findViewById(R.id.chx_auto_login).performClick();
		}
		// The login runs as a task, so callers must wait for its outcome.
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	@Test
	public void loginWithStandInUserOpensLockScreenToSetPatternAndSavesNameAndDigest() throws Exception {
		LoginActivity activity = login("demo", "demo123", true);

		ShadowActivity shadow = shadowOf(activity);
		Intent[] next = new Intent[1];
		// The array holds the intent because the lambda cannot assign a local. Polling goes on
		// until the task has started the next screen.
		TestSupport.waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);

		assertEquals(LockScreenActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(LockScreenActivity.PatternMode.Set, next[0].getSerializableExtra(LockScreenActivity.PATTERN_MODE));
		assertTrue(activity.isFinishing());
		assertEquals("demo", pref.getString(AccountManager.KEY_USERNAME, ""));
		assertEquals(digest("demo123"), pref.getString(AccountManager.KEY_PASSWORD_DIGEST, ""));
		assertTrue(pref.getBoolean(AccountManager.KEY_SAVE_PASSWORD, false));
		assertTrue(pref.getBoolean(AccountManager.KEY_AUTO_LOGIN, false));
		// The person's display name comes from the backend's reply.
		assertEquals("演示用户", AccountManager.getPersionName());
	}

	@Test
	public void wrongPasswordStaysOnFormAndClearsSavedDigest() throws Exception {
		pref.edit().putString(AccountManager.KEY_PASSWORD_DIGEST, digest("demo123")).commit();
		LoginActivity activity = login("demo", "wrong", false);
		View progress = activity.findViewById(R.id.login_progress);
		// The progress shows as soon as the task starts, so its hiding marks the end of the
		// request.
		assertEquals(View.VISIBLE, progress.getVisibility());
		TestSupport.waitUntil(() -> progress.getVisibility() != View.VISIBLE);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login_form).getVisibility());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// The fallback "x" shows that the digest was overwritten with an empty string rather than
		// left as it was.
		assertEquals("", pref.getString(AccountManager.KEY_PASSWORD_DIGEST, "x"));
		assertFalse(AccountManager.isLogged());
	}

	@Test
	public void emptyPasswordSendsNothing() throws Exception {
		pref.edit().putString(AccountManager.KEY_USERNAME, "demo")
				.putString(AccountManager.KEY_PASSWORD_DIGEST, "kept").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = (EditText) activity.findViewById(R.id.edit_password);
		assertEquals("demo", ((EditText) activity.findViewById(R.id.text_username)).getText().toString());
		activity.findViewById(R.id.button_login).performClick();

		assertEquals(activity.getString(R.string.error_field_required), String.valueOf(password.getError()));
		// A login task would have shown the progress at once (onPreExecute runs in execute()).
		assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
		// Gives any request that had been sent time to answer before the looper is drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// A request would have been refused by the backend and the saved digest cleared.
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("kept", pref.getString(AccountManager.KEY_PASSWORD_DIGEST, ""));
	}

	@Test
	public void autoLoginFromSplashReachesLockScreenToAuthenticate() throws Exception {
		pref.edit().putBoolean(AccountManager.KEY_AUTO_LOGIN, true)
				.putString(AccountManager.KEY_USERNAME, "demo")
				.putString(AccountManager.KEY_PASSWORD_DIGEST, digest("demo123"))
				.putInt(Upgrade.KEY_VERSION_CODE, 1).commit();
		// signed out before the splash starts: its login task may run as soon as the animation ends
		new AccountManager(Robolectric.buildActivity(Activity.class).create().get()).signOut();
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity splash = shadowOf(activity);
		Intent[] next = new Intent[1];
		TestSupport.waitUntil(() -> {
			// Each poll advances the looper clock by three seconds, so the splash animation can
			// end and its task can report back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return (next[0] = splash.getNextStartedActivity()) != null;
		});

		assertEquals(LockScreenActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(LockScreenActivity.PatternMode.Authencate,
				next[0].getSerializableExtra(LockScreenActivity.PATTERN_MODE));
		assertTrue(AccountManager.isLogged());
	}
}
