/*
 * Loads the image whose Uri arrives in the launching intent under EXTRA_URI and scales it to the
 * screen's pixel size with ImageHelper.adapteBitmap. It then shows the image in a CropImageView
 * that is locked to a square crop. OK passes the cropped bitmap to AccountManager.createUserAvatar
 * and returns RESULT_OK, while Cancel returns RESULT_CANCELED. The activity registers itself with
 * WalkApplication in onCreate and removes that entry in onDestroy under the same key. The
 * aspect-ratio fields are saved and restored across recreation.
 */
package com.quadelor.walkwebclient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.util.ImageHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CropperActivity extends SafeActivity{

	/**
	 * Bundle keys under which the aspect-ratio fields survive recreation.
	 */
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 1;
	
	public static final String EXTRA_URI = "extra_uri";
    // Instance variables
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    private static final String TAG = CropperActivity.class.getSimpleName();
    // Saves the state upon rotating the screen/restarting the activity
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    // Restores the state upon rotating the screen/restarting the activity
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
    }
	private CropImageView mCropImageView;
	private Bitmap mCroppedImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_cropper);
		mCropImageView = (CropImageView) findViewById(R.id.CropImageView);

		// A fixed 1:1 ratio forces a square crop for the avatar.
		mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
		mCropImageView.setFixedAspectRatio(true);
		mCropImageView.setGuidelines(2);

		Intent intent = getIntent();

		if(intent != null){
			// If the extra holds no Uri, the view stays empty but both buttons still work.
			Uri uri = (Uri) intent.getExtras().get(EXTRA_URI);
			if(uri != null){

				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					DisplayMetrics dm = getResources().getDisplayMetrics();
					// The bounds are the display size in pixels; e.g. a 1080x1920 screen passes
					// 1080 and 1920.
					int boundx = dm.widthPixels;
					int boundy = dm.heightPixels;
					bitmap = ImageHelper.adapteBitmap(bitmap, boundx, boundy);
					mCropImageView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Either read failure only shows a toast; the activity stays open with no
					// image loaded.
					Toast.makeText(this, "图片不存在", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "图片读取失败", Toast.LENGTH_LONG).show();
				}
			}
		}

		findViewById(R.id.button_cropper_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.button_cropper_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cropped region is handed straight to createUserAvatar, and RESULT_OK tells
				// the caller that the avatar was replaced.
				mCroppedImage = mCropImageView.getCroppedImage();
				AccountManager.createUserAvatar(mCroppedImage);
				setResult(RESULT_OK);
				finish();
			}
		});
		// Registered under the class's simple name; onDestroy removes the same key so the entry
		// does not outlive the activity.
		WalkApplication.getInstance().addSafeActivity(CropperActivity.class.getSimpleName(), this);
	}


	@Override
	protected void onDestroy() {
		WalkApplication.getInstance().deleteSafeActivity(CropperActivity.class.getSimpleName());
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cropper, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		else if(id == R.id.action_rotate_right){
			// Each press rotates by another 90 degrees, so four presses return the image to its
			// starting orientation.
			mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);
		}

		else {
			return super.onOptionsItemSelected(item);
		}

		return true;

	}
}
