/*
 * Runs the splash screen through its start-up paths: a first start with a data upgrade, a start
 * without external storage, a start at the stored version, and an auto-login to an unreachable
 * server. runSplash advances the main looper in half-second steps and collects every started
 * intent until the expected count arrives. This is needed because the splash starts its next
 * screens only after its animation and background work. The stored version code decides whether
 * the upgrade runs.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quadelor.walkwebclient.data.Upgrade;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Starts the splash, lets its animation end and collects the given number of intents that it starts. */
	private List<Intent> runSplash(int count) throws Exception {
		ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
		List<Intent> started = new ArrayList<Intent>();
		TestSupport.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Collects every intent started so far, since one poll may see several.
			for (Intent i = splash.getNextStartedActivity(); i != null; i = splash.getNextStartedActivity()) {
				started.add(i);
			}
			return started.size() >= count;
		});
		return started;
	}

	@Test
	public void firstStartUpgradesDataAndEndsOnLogin() throws Exception {
		WalkApplication app = WalkApplication.getInstance();
		List<Intent> started = runSplash(2);
		// Lets the remaining posted work finish before files and preferences are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(new File(app.getAppConfigPath(), "config.xml").isFile());
		assertTrue(new File(app.getAppResImagePath(), "oa.png").isFile());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(Upgrade.KEY_VERSION_CODE, 0));
		// The two intents may arrive in either order. The install intent is the one without a
		// component.
		Intent install = started.get(0).getComponent() == null ? started.get(0) : started.get(1);
		Intent login = started.get(0).getComponent() == null ? started.get(1) : started.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).isFile());
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void withoutExternalStorageDataGoesToAppStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		WalkApplication app = new WalkApplication();
		// A second application object is attached to Robolectric's base context by reflection,
		// since attachBaseContext is protected. Its onCreate therefore computes the paths while
		// storage is unmounted.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		runSplash(2);

		// With no external storage, the home path lies under the app's private files directory.
		assertTrue(app.getAppHomePath().startsWith(app.getFilesDir().getPath()));
		assertTrue(new File(app.getAppResImagePath(), "oa.png").isFile());
	}

	@Test
	public void startAtSameVersionSkipsUpgrade() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(Upgrade.KEY_VERSION_CODE, 1).commit();
		List<Intent> started = runSplash(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// At the same version the bundled config is not copied, and only the login screen is
		// started.
		assertFalse(new File(WalkApplication.getInstance().getAppConfigPath(), "config.xml").exists());
		assertEquals(1, started.size());
		assertEquals(LoginActivity.class.getName(), started.get(0).getComponent().getClassName());
	}

	@Test
	public void autoLoginWithServerUnreachableEndsOnLogin() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a local port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(Upgrade.KEY_VERSION_CODE, 1).putBoolean("autologin", true)
				.putString("username", "demo").putString("passworddigest", "digest").commit();
		TestSupport.writeConfig(closedPort, "");
		List<Intent> started = runSplash(1);

		// The failed auto-login falls back to the login screen.
		assertEquals(LoginActivity.class.getName(), started.get(0).getComponent().getClassName());
	}
}
