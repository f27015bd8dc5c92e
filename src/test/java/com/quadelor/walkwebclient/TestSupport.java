/*
 * Provides helpers shared by the activity tests. writeConfig points the app's deployment config at
 * a local port, and waitUntil polls a condition while draining the main looper.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the app's config pointed at a backend stand-in, and waiting for tasks. */
public final class TestSupport {

	/**
	 * Never instantiated, since the class holds only static helpers.
	 */
	private TestSupport() {
	}

	/**
	 * Writes the deployment config that the app reads before its bundled one, with the URLs on
	 * the given port of this machine and the given licence key ("" for none).
	 */
	public static void writeConfig(int port, String licenseKey) throws IOException {
		// Every endpoint URL is this base plus its name, so all requests go to the same port.
		String base = "http://127.0.0.1:" + port + "/api/";
		String xml = "<resources>"
				+ "<string name=\"app_name\">测试应用</string>"
				+ "<string name=\"app_name_in_short\">测试</string>"
				+ "<string name=\"login_url\">" + base + "login</string>"
				+ "<string name=\"change_password_url\">" + base + "changePassword</string>"
				+ "<string name=\"project_url\">" + base + "projects</string>"
				+ "<string name=\"operation_url\">" + base + "operations</string>"
				+ "<string name=\"work_count_url\">" + base + "workCount</string>"
				+ "<string name=\"license_key\">" + licenseKey + "</string>"
				+ "</resources>";
		File file = new File(WalkApplication.getInstance().getAppConfigPath(), "config.xml");
		// Overwrites any earlier config.xml, and writes it as UTF-8 so the non-ASCII app names
		// survive.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(xml);
		}
	}

	/** Runs the main looper and lets background tasks work until the condition holds (10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Drains the main looper before each check so that results posted by background tasks
			// are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that already holds
			// passes at once; once 10 s have gone by without it holding, this assertion fails.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// The short sleep gives background threads time to make progress between rounds.
			Thread.sleep(20);
		}
	}
}
