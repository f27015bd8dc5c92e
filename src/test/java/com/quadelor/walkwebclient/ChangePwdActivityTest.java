/*
 * Drives the password-change screen against a backend stub while signed in as the demo account.
 * logIn starts the stub, points the app's config at its port, opens the activity and logs in
 * through AccountManager, so each test begins with a live session; tearDown signs out and stops
 * the stub. submit fills both fields and presses the button, and the tests then check either the
 * finished activity and the new credentials, or the field errors shown when no request is sent.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import backend.BackendStub;

import com.quadelor.walkwebclient.account.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdActivityTest {

	private BackendStub stub;
	private ChangePwdActivity activity;
	private AccountManager am;

	@Before
	public void logIn() throws Exception {
		stub = BackendStub.start(0, "stubs/backend/backend-data.txt");
		TestSupport.writeConfig(stub.getPort(), "TEST-LICENCE");
		activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		am = new AccountManager(activity);
		am.signOut();
		assertEquals(AccountManager.SUCCESS, am.login("demo", "demo123", false));
	}

	@After
	public void tearDown() {
		am.signOut();
		stub.stop();
	}

	private EditText edit(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void submit(String pwd, String again) {
		edit(R.id.edit_new_password).setText(pwd);
		edit(R.id.edit_new_password_again).setText(again);
		activity.findViewById(R.id.button_change_password).performClick();
	}

	@Test
	public void validChangeClosesAndNextLoginTakesNewPassword() throws Exception {
		submit("new456", "new456");
		// The change runs off the main thread, so the test polls until the activity finishes
		// itself.
		TestSupport.waitUntil(() -> activity.isFinishing());
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		am.signOut();
		// Signing out and logging in again proves the server took the change, because the old
		// password now fails.
		assertEquals(AccountManager.FAILURE, am.login("demo", "demo123", false));
		assertEquals(AccountManager.SUCCESS, am.login("demo", "new456", false));
	}

	@Test
	public void emptyOrDifferentPasswordsSendNothing() throws Exception {
		submit("", "");
		assertEquals(activity.getString(R.string.error_field_required),
				String.valueOf(edit(R.id.edit_new_password).getError()));

		submit("new456", "new789");
		assertEquals(activity.getString(R.string.error_password_not_same),
				String.valueOf(edit(R.id.edit_new_password_again).getError()));
		// A started task would have hidden the form at once.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.change_password_form).getVisibility());
		// The old password still works, so neither submit reached the backend.
		assertEquals(AccountManager.SUCCESS, am.login("demo", "demo123", false));
	}
}
