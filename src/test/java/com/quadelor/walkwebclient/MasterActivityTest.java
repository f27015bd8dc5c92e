/*
 * Tests the home screen after a real login to a backend stub. It covers the project buttons, the
 * operation grid of the selected project, drag reordering, the account popup, and the avatar flow
 * through the picker or camera and then the cropper. logIn starts a fresh stub, writes its port
 * into the config and logs in, and tearDown signs out and stops the stub. open waits until the
 * grid is filled, and helpers read operation names from the grid's map items and project buttons
 * from their container.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendStub;

import com.quadelor.walkwebclient.LockScreenActivity.PatternMode;
import com.quadelor.walkwebclient.account.AccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

	private BackendStub stub;

	@Before
	public void logIn() throws Exception {
		// A new stub is started for each test, so a test may stop it to make the server
		// unreachable.
		stub = BackendStub.start(0, "stubs/backend/backend-data.txt");
		TestSupport.writeConfig(stub.getPort(), "TEST-LICENCE");
		AccountManager am = new AccountManager(Robolectric.buildActivity(Activity.class).setup().get());
		am.signOut();
		assertEquals(AccountManager.SUCCESS, am.login("demo", "demo123", false));
	}

	@After
	public void tearDown() {
		// The newly created activity serves only as the context for signing out.
		new AccountManager(Robolectric.buildActivity(Activity.class).create().get()).signOut();
		stub.stop();
	}

	/** A home screen once its projects and the first project's operations are shown. */
	private static MasterActivity open() throws Exception {
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
		// Projects and operations load in the background, and the grid has no adapter until they
		// arrive.
		TestSupport.waitUntil(() -> grid(activity).getAdapter() != null);
		return activity;
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.dynamicgrid_operation);
	}

	@SuppressWarnings("unchecked")
	private static List<String> operations(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid(activity).getCount(); i++)
			names.add(((Map<String, Object>) grid(activity).getItemAtPosition(i)).get("name").toString());
		return names;
	}

	private static Button project(Activity activity, int i) {
		// Project buttons are the container's children in display order.
		return (Button) ((ViewGroup) activity.findViewById(R.id.layout_project_container)).getChildAt(i);
	}

	/** Opens the account popup and clicks one of its buttons. */
	private static void clickInPopup(Activity activity, int id) {
		activity.findViewById(R.id.button_account).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
		// Every popup button also dismisses the popup, which this checks on each call.
		assertFalse(popup.isShowing());
	}

	@Test
	public void homeShowsServerProjectsAndOperationsAndOpensPages() throws Exception {
		MasterActivity activity = open();
		// The short name comes from the config written by writeConfig.
		assertEquals("测试", ((TextView) activity.findViewById(R.id.text_app_name_in_short)).getText().toString());
		assertEquals("办公自动化", project(activity, 0).getText().toString());
		assertEquals(Arrays.asList("通知公告", "通讯录", "收文办件"), operations(activity));

		project(activity, 1).performClick();
		// Clicking another project reloads the grid in the background, so the test waits for that
		// project's two operations.
		TestSupport.waitUntil(() -> operations(activity).equals(Arrays.asList("业务审核", "查询中心")));
		assertEquals("Walk平台", project(activity, 1).getText().toString());

		// Position 1 picks the second operation. Its page URL is the stub's base plus that
		// operation's path, and its name becomes the title.
		grid(activity).performItemClick(null, 1, 1);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + stub.getPort() + "/pages/cxzx", page.getStringExtra(WebPageActivity.EXTRA_URL));
		assertEquals("查询中心", page.getStringExtra(WebPageActivity.EXTRA_TITLE));

		activity.findViewById(R.id.image_setting).performClick();
		assertEquals(ChangePwdActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServerShowsLocalLists() throws Exception {
		// With the stub down before the screen opens, both lists fall back to their local
		// versions.
		stub.stop();
		MasterActivity activity = open();
		assertEquals("Walk平台", project(activity, 1).getText().toString());
		// local entries carry only a bundled icon
		assertNotNull(project(activity, 0).getCompoundDrawables()[1]);
		assertEquals(Arrays.asList("通知公告", "通讯录", "收文办件", "会议管理"), operations(activity));
	}

	@Test
	public void draggedOperationKeepsItsPlaceWhenListLoadsAgain() throws Exception {
		MasterActivity activity = open();
		GridView grid = grid(activity);
		// The grid must be laid out with all three cells before touch coordinates can be taken
		// from them.
		TestSupport.waitUntil(() -> grid.getChildCount() == 3);
		View from = grid.getChildAt(0), to = grid.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0));
		// Advancing the clock a second while the finger is down lets the long press start the
		// drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // long press
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE,
				to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP,
				to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
		List<String> moved = Arrays.asList("通讯录", "收文办件", "通知公告");
		// Dropping the first cell on the third moves it to the end and shifts the other two
		// forward.
		assertEquals(moved, operations(activity));
		assertNull(shadowOf(activity).getNextStartedActivity()); // no tap on the way

		// A second home screen loads the list again and still shows the dragged order, so the
		// order was kept.
		assertEquals(moved, operations(open()));
	}

	/** Writes a red image to the file, as a camera or a gallery would. */
	private static void writeImage(File file) throws Exception {
		// A 64 by 64 bitmap filled with red, written as PNG at quality 100.
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Crops the image of the started cropper and checks that the home screen then shows the avatar. */
	private static void cropAndSeeAvatar(MasterActivity activity, Uri image) {
		Intent crop = shadowOf(activity).getNextStartedActivity();
		// The cropper is started with the image that the home screen received.
		assertEquals(image, crop.getParcelableExtra(CropperActivity.EXTRA_URI));

		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
		// Lets the cropper load its image before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		cropper.findViewById(R.id.button_cropper_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Pressing OK writes the cropped image to the avatar path and returns RESULT_OK.
		assertTrue(new File(AccountManager.getUserAvatarPath()).isFile());

		// Hands the cropper's result back to the home screen as if the cropper had returned.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.button_account)).getDrawable()).getBitmap();
		// the bitmap shown was loaded from the avatar file
		assertTrue(shadowOf(shown).getDescription().contains("file:" + AccountManager.getUserAvatarPath()));
	}

	@Test
	public void imageSelectedAndCroppedBecomesTheAvatar() throws Exception {
		MasterActivity activity = open();
		clickInPopup(activity, R.id.button_select_local);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File png = new File(WalkApplication.getInstance().getAppHomePath(), "red.png");
		writeImage(png);
		// A cancelled pick starts nothing. Only the OK result with the file's URI leads on to the
		// cropper.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		cropAndSeeAvatar(activity, Uri.fromFile(png));
	}

	@Test
	public void photoTakenAndCroppedBecomesTheAvatar() throws Exception {
		MasterActivity activity = open();
		clickInPopup(activity, R.id.button_take_photo);
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is asked to write into a file inside the signed-in user's folder.
		File photo = new File(output.getPath());
		assertEquals(new File(WalkApplication.getInstance().getSignedUserFolder()), photo.getParentFile());

		writeImage(photo); // in the camera app's place
		// The camera result carries no data, so the cropper must get the output URI chosen when
		// the capture started.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		cropAndSeeAvatar(activity, output);
	}

	@Test
	public void changeGestureAndSignOutFromThePopup() throws Exception {
		MasterActivity activity = open();
		clickInPopup(activity, R.id.button_cancel);
		// Cancel only closes the popup.
		assertNull(shadowOf(activity).getNextStartedActivity());

		clickInPopup(activity, R.id.button_change_gesture);
		Intent lock = shadowOf(activity).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(PatternMode.Set, lock.getSerializableExtra(LockScreenActivity.PATTERN_MODE));

		clickInPopup(activity, R.id.button_sign_out);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Signing out ends the session and empties the token.
		assertFalse(AccountManager.isLogged());
		assertEquals("", AccountManager.getToken());
	}
}
