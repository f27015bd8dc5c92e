/*
 * Builds the home screen: LoadProjectTask fetches the projects (the online config, else the local
 * list) and showProjects fills the bottom bar and selects the first one. Selecting a project
 * starts LoadOperationTask, whose result fills the DynamicGridView. mProjects and the children of
 * mProjectContainer share positions, so item i of the list is button i of the bar. The account
 * button opens a popup that runs the camera or the gallery, passes the picture through
 * CropperActivity and refreshes the avatar, or changes the gesture, or signs out. The activity
 * registers itself with WalkApplication on create and removes itself on destroy.
 */
package com.quadelor.walkwebclient;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.data.Config;
import com.quadelor.walkwebclient.util.DynamicGridView;
import com.quadelor.walkwebclient.util.OperationDynamicGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the projects in the bottom bar, the operations of the selected project in a
 * grid whose order the user can change, and the account popup (avatar, gesture, sign-out).
 */
public class MasterActivity extends SafeActivity {

	private static final String TAG = MasterActivity.class.getSimpleName();

	/**
	 * Request codes told apart in onActivityResult; the first two lead on to REQUEST_CROP_AVATAR,
	 * whose result refreshes the avatar.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_SELECT_LOCAL = 2;
	private static final int REQUEST_CROP_AVATAR = 3;

	/**
	 * Columns passed to every OperationDynamicGridAdapter built in LoadOperationTask.
	 */
	private static final int OPERATION_COLUMN_COUNT = 3;
	/**
	 * onCreate and refreshAvatar both ask AccountManager for this size, so the button keeps the
	 * same avatar size.
	 */
	private static final int AVATAR_SIZE_DIP = 40;
	// the camera writes here, in the signed user's folder
	private static final String PHOTO_FILE_NAME = "photo.jpg";

	private LinearLayout mProjectContainer;
	private ImageButton mAccountButton;
	private View mOperationProgress;
	private DynamicGridView mOperationGrid;
	private PopupWindow mPopupWindow;

	private List<Map<String, Object>> mProjects = new ArrayList<Map<String, Object>>();
	/**
	 * Index into mProjects and into the bar's buttons; -1 until the first project is selected.
	 */
	private int mSelectedProject = -1;
	/**
	 * The latest operation load; selectProject cancels it before starting the next one.
	 */
	private LoadOperationTask mOperationTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the layout has its own title bar
		getActionBar().hide();
		setContentView(R.layout.activity_master);

		TextView textName = (TextView) findViewById(R.id.text_app_name_in_short);
		textName.setText(WalkApplication.getInstance().getAppNameInShort());

		findViewById(R.id.image_setting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MasterActivity.this, ChangePwdActivity.class));
			}
		});

		mAccountButton = (ImageButton) findViewById(R.id.button_account);
		mAccountButton.setImageDrawable(AccountManager.getUserAvatarDrawable(AVATAR_SIZE_DIP));
		mAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAvatarPopup();
			}
		});

		mProjectContainer = (LinearLayout) findViewById(R.id.layout_project_container);

		ViewGroup operationContainer = (ViewGroup) findViewById(R.id.layout_operation_container);
		// Inflated with the container as parent but not attached (false), then added by hand, so
		// the pane gets layout params that fit the container.
		View pane = getLayoutInflater().inflate(R.layout.fragment_operation_pane, operationContainer, false);
		operationContainer.addView(pane);
		mOperationProgress = pane.findViewById(R.id.progress_load_operation);
		mOperationGrid = (DynamicGridView) pane.findViewById(R.id.dynamicgrid_operation);
		mOperationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid item is a map whose "url" and "name" become the page's address and
				// title; String.valueOf turns a missing key into the text "null" instead of
				// throwing.
				@SuppressWarnings("unchecked")
				Map<String, Object> operation = (Map<String, Object>) parent.getItemAtPosition(position);
				Intent intent = new Intent(MasterActivity.this, WebPageActivity.class);
				intent.putExtra(WebPageActivity.EXTRA_URL, String.valueOf(operation.get("url")));
				intent.putExtra(WebPageActivity.EXTRA_TITLE, String.valueOf(operation.get("name")));
				startActivity(intent);
			}
		});

		// Loading starts only after the bar and grid views are found, because the tasks'
		// onPostExecute fills them.
		new LoadProjectTask().execute();

		// Registered under the simple class name; onDestroy removes the same key.
		WalkApplication.getInstance().addSafeActivity(MasterActivity.class.getSimpleName(), this);
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed so that it does not outlive the activity's window.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
		WalkApplication.getInstance().deleteSafeActivity(MasterActivity.class.getSimpleName());
		super.onDestroy();
	}

	/**
	 * One button in the bottom bar for each project; the first one is selected.
	 */
	private void showProjects(List<Map<String, Object>> projects) {
		mProjects = projects;
		mProjectContainer.removeAllViews();
		// index is a final copy of i, so each listener keeps its own position.
		for (int i = 0; i < mProjects.size(); i++) {
			final int index = i;
			Button button = (Button) getLayoutInflater().inflate(R.layout.button_of_bottom_bar, mProjectContainer, false);
			button.setText(String.valueOf(mProjects.get(i).get("name")));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectProject(index);
				}
			});
			mProjectContainer.addView(button);
		}
		// With an empty list nothing is selected and no operations are loaded.
		if (!mProjects.isEmpty())
			selectProject(0);
	}

	/**
	 * Marks the project's button as selected and loads its operations.
	 */
	private void selectProject(int index) {
		mSelectedProject = index;
		// Every button is restyled: the selected one gets its pressed icon and colors, and all the
		// others get their normal ones.
		for (int i = 0; i < mProjectContainer.getChildCount(); i++) {
			boolean selected = (i == mSelectedProject);
			Button button = (Button) mProjectContainer.getChildAt(i);
			button.setCompoundDrawablesWithIntrinsicBounds(null, getProjectIcon(mProjects.get(i), selected), null, null);
			button.setTextColor(getResources().getColor(selected
					? R.color.bottom_btn_text_color_pressed : R.color.bottom_btn_text_color_normal));
			button.setBackgroundColor(getResources().getColor(selected
					? R.color.bottom_btn_bg_color_pressed : R.color.bottom_btn_bg_color_normal));
		}

		// a late answer for the project selected before must not replace this one's
		if (mOperationTask != null)
			mOperationTask.cancel(true);
		// A cancelled AsyncTask skips onPostExecute, so only the task stored here can fill the
		// grid and hide the progress.
		mOperationTask = new LoadOperationTask();
		// The project's name is the key that the online operation config is asked for.
		mOperationTask.execute(String.valueOf(mProjects.get(index).get("name")));
	}

	/**
	 * The downloaded icon ("drawable_pressed" while selected, where given), else the bundled one
	 * named by "image_id" (local entries have only that).
	 */
	private Drawable getProjectIcon(Map<String, Object> project, boolean selected) {
		// Lookup order: drawable_pressed (only when selected), then drawable, then image_id. An
		// unselected entry never shows the pressed icon, and a missing or zero image_id gives
		// null, which leaves the button without a top icon.
		Drawable icon = null;
		if (selected)
			icon = (Drawable) project.get("drawable_pressed");
		if (icon == null)
			icon = (Drawable) project.get("drawable");
		if (icon == null) {
			Object imageId = project.get("image_id");
			if (imageId instanceof Integer && ((Integer) imageId) != 0)
				icon = getResources().getDrawable((Integer) imageId);
		}
		return icon;
	}

	private void refreshAvatar() {
		mAccountButton.setImageDrawable(AccountManager.getUserAvatarDrawable(AVATAR_SIZE_DIP));
	}

	private Uri getPhotoUri() {
		// The same file is given to the camera as its output and to the cropper afterwards, so
		// REQUEST_TAKE_PHOTO reads the picture from this path and not from the result intent.
		return Uri.fromFile(new File(WalkApplication.getInstance().getSignedUserFolder(), PHOTO_FILE_NAME));
	}

	private void startCropper(Uri uri) {
		Intent intent = new Intent(this, CropperActivity.class);
		intent.putExtra(CropperActivity.EXTRA_URI, uri);
		startActivityForResult(intent, REQUEST_CROP_AVATAR);
	}

	private void showAvatarPopup() {
		// Inflated with no parent because the PopupWindow holds the view; each tap builds a new
		// window and replaces mPopupWindow.
		View view = getLayoutInflater().inflate(R.layout.popupwindow_avatar_operation, null);
		// Full screen and focusable (the last argument), so touches and keys go to the popup while
		// it shows.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		// a background lets the back key close the popup
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is closed before the action, so sign-out's finish() does not leave it
				// showing; Cancel has no branch in onAvatarOperation and only closes it.
				mPopupWindow.dismiss();
				onAvatarOperation(v.getId());
			}
		};
		view.findViewById(R.id.button_take_photo).setOnClickListener(listener);
		view.findViewById(R.id.button_select_local).setOnClickListener(listener);
		view.findViewById(R.id.button_change_gesture).setOnClickListener(listener);
		view.findViewById(R.id.button_sign_out).setOnClickListener(listener);
		view.findViewById(R.id.button_cancel).setOnClickListener(listener);

		mPopupWindow.showAtLocation(mAccountButton, Gravity.BOTTOM, 0, 0);
	}

	private void onAvatarOperation(int id) {
		if (id == R.id.button_take_photo) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} else if (id == R.id.button_select_local) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_SELECT_LOCAL);
		} else if (id == R.id.button_change_gesture) {
			Intent intent = new Intent(this, LockScreenActivity.class);
			intent.putExtra(LockScreenActivity.PATTERN_MODE, LockScreenActivity.PatternMode.Set);
			startActivity(intent);
		} else if (id == R.id.button_sign_out) {
			// The account is signed out first, then the registered activities are closed, and only
			// then is the login screen opened and this one finished.
			new AccountManager(this).signOut();
			WalkApplication.getInstance().finishSafeActivities();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or cropper returns something other than RESULT_OK and
		// changes nothing.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQUEST_TAKE_PHOTO) {
			startCropper(getPhotoUri());
		} else if (requestCode == REQUEST_SELECT_LOCAL) {
			// The gallery returns the picked image's uri in data; without one the crop is skipped.
			if (data != null && data.getData() != null)
				startCropper(data.getData());
		} else if (requestCode == REQUEST_CROP_AVATAR) {
			refreshAvatar();
		}
	}

	/**
	 * Projects from the server, or the local list when the server gives none.
	 */
	private class LoadProjectTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			// A null from the online config means the server gave no projects, and the local list
			// is used instead.
			List<Map<String, Object>> projects = Config.getOnlineProjectConfig(MasterActivity.this);
			if (projects == null)
				projects = WalkApplication.getInstance().getLocalProjectConfig(true);
			return projects;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			// A null from both sources shows as an empty bar.
			showProjects(result != null ? result : new ArrayList<Map<String, Object>>());
		}
	}

	/**
	 * Operations of one project from the server (in the user's saved order), or the local list
	 * when the server gives none.
	 */
	private class LoadOperationTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		@Override
		protected void onPreExecute() {
			mOperationProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... names) {
			List<Map<String, Object>> operations = Config.getOnlineOperationConfig(MasterActivity.this, names[0]);
			if (operations == null)
				operations = WalkApplication.getInstance().getLocalOperationConfig(true);
			return operations;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			mOperationProgress.setVisibility(View.GONE);
			// A fresh adapter for each load copies the list, so dragging reorders only what this
			// grid shows.
			mOperationGrid.setAdapter(new OperationDynamicGridAdapter(MasterActivity.this,
					result != null ? result : new ArrayList<Map<String, Object>>(), OPERATION_COLUMN_COUNT));
		}
	}
}
