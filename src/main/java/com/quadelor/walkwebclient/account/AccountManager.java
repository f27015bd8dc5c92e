/*
 * Keeps one signed-in session in static fields that every instance and the static getters share:
 * login posts credentials, device id and license key as JSON to the server and fills the username,
 * password digest, token and display name from the reply. changePassword and the data layer's
 * token lookups depend on those fields, so login must succeed first; signOut clears them. Settings
 * such as the saved digest and the pattern entry live in the activity's default SharedPreferences.
 * The avatar helpers save a picked image as a JPEG in the signed-in user's folder and load it back
 * as a round drawable.
 */
package com.quadelor.walkwebclient.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.quadelor.walkwebclient.R;
import com.quadelor.walkwebclient.WalkApplication;
import com.quadelor.walkwebclient.service.WebUtil;
import com.quadelor.walkwebclient.util.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
	
	/**
	 * Keys into the default SharedPreferences held in mPref.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD_DIGEST = "passworddigest";
	public static final String KEY_FIRST_LOGIN = "isfirstlogin";
	public static final String KEY_SAVE_PASSWORD = "savepwd";
	public static final String KEY_AUTO_LOGIN = "autologin";
	public static final String KEY_PATTERN_ENTRY = "patternentry";
	
	public static final String ADMIN_USERNAME = "admin@company.example";
	public static final String ADMIN_DEFAULT_PASSWORD = "<ADMIN_DEFAULT_PASSWORD>";
	
	public static final String KEY_SALT = "salt";
	public static final String ADMIN_DEFAULT_SALT = "<ADMIN_DEFAULT_SALT>";
	
	// 返回值 0为成功，否则为异常
	public static final int SUCCESS = 0; // 成功
	public static final int FAILURE = -1; // 失败
	public static final int USERNAME_NOT_EXISTS = 1; // 用户名未注册
	public static final int USERNAME_ALREADY_EXISTS = 2; // 用户名已注册
	public static final int WRONG_PASSWORD = 3; // 密码错误
	public static final int PERMISSION_DENID = 4; // 权限不正确，无法添加用户
	public static final int INVALID_USERNAME = 5; // 非法账号
	public static final int INVALID_PASSWORD = 6; // 非法密码
	public static final int TOO_MANY_TRIES = 7; // 尝试次数过多
	public static final int SERVER_ERROR = 8; // 服务器错误
	
	public static final int TRIES_LIMITS = 3; // 尝试次数上限
	private static final String TAG = "AccountManager";
	/**
	 * Static, so one session is visible to every AccountManager and to static callers such as the
	 * data layer's token lookups.
	 */
	private static boolean mLogged = false; // default logout
	private static String mUsername = ""; // empty name
	private static String mPersonName = "用户名"; // user's showing name
	private static String mPasswordDigest = ""; // empty password
	private static String mToken = ""; // if login ok,then disdribute tocken.
	private static int draw_times = 0;
	
	private Activity mActivity = null;
	/**
	 * Default SharedPreferences of the activity, holding the saved username, digest and pattern
	 * entry.
	 */
	private SharedPreferences mPref;

	/**
	 * The activity supplies both the preferences and the UI thread used for toasts.
	 */
	public AccountManager(Activity activity)
	{
		mActivity = activity;
		mPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}
	
	/**
	 * Reads the activity's private preferences and returns true for any arguments; the server
	 * check is done by login.
	 */
	public boolean authenticate(String loginname, String loginpassword, boolean encrypted) {
		mActivity.getPreferences(Activity.MODE_PRIVATE);
		return true;
	}
	
	/**
	 * Returns SUCCESS only when the reply has MsgState 1; a server refusal gives FAILURE plus a
	 * toast of the server's MsgContent, and any JSON or I/O error gives SERVER_ERROR.
	 */
	public int login(String loginname, String loginpassword, boolean encrypted) 
	{
		int result = FAILURE;
		
		// Null name or password returns FAILURE before any network or preference access.
		if (loginname == null || loginpassword == null)
			return result;
		
		// An empty URL or license key only shows a toast through runOnUiThread; the request below
		// still proceeds.
		String url = WalkApplication.getInstance().getLoginUrl();
		if (url == null || url.isEmpty()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mActivity, "登录地址无效", Toast.LENGTH_SHORT).show();
				}
				
			});
				
		}
		
		// Sent as MachineId; String.valueOf turns a null id into the text "null".
		String machineid = getUniqueDeviceID();
		String licensekey = WalkApplication.getInstance().getLicenseKey();
		if (licensekey == null || licensekey.isEmpty()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mActivity, "LicenseKey无效", Toast.LENGTH_SHORT).show();
				}
				
			});
				
		}
		
		// Plain passwords are encrypted with WebUtil.Encrypt, so the digest field and saved
		// preference always hold the encrypted form.
		if (!encrypted)
			loginpassword = WebUtil.Encrypt(loginpassword,"<ENCRYPTION_KEY>");

		try {
			JSONObject request = new JSONObject();
			request.put("loginName", loginname);
			request.put("passWord", loginpassword);
			request.put("MachineId", String.valueOf(machineid));
			request.put("mLicenseKey", String.valueOf(licensekey));
			String parameter = request.toString();
			String ret = WebUtil.postQuery(url, parameter);
					
			JSONObject json = new JSONObject(ret);
				
			// Read before the state check, so a reply without MsgContent ends in SERVER_ERROR even
			// on success.
			final String msg = json.getString("MsgContent");
			if ( json.getInt("MsgState") == 1) {
				mUsername = loginname;
				mPasswordDigest = loginpassword;
				// 如果不同用户登录，则需要重新设置图案密码.
				if (!mPref.getString(KEY_USERNAME, "").equalsIgnoreCase(mUsername))
					mPref.edit().putString(KEY_PATTERN_ENTRY, "").commit();
				// Runs after the comparison above, which needs the previous user's name to decide
				// whether to clear the pattern entry.
				mPref.edit().putString(KEY_USERNAME, mUsername).commit();
				// The digest is persisted only when the save-password setting is on.
				if (mPref.getBoolean(KEY_SAVE_PASSWORD, false))
					mPref.edit().putString(KEY_PASSWORD_DIGEST, loginpassword).commit();
				// The token and display name come from the first element; an empty MsgList throws
				// and yields SERVER_ERROR.
				JSONArray array = json.getJSONArray("MsgList");
				JSONObject o = array.getJSONObject(0);
				mToken = o.getString("Tocken");
				mPersonName = o.getString("PERSON_NAME");
				mLogged = true;
				result = SUCCESS; 
			} else {
				// A refused login also wipes any saved digest.
				mPref.edit().putString(KEY_PASSWORD_DIGEST, "").commit();
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
					
				});
				result = FAILURE;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = SERVER_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			result = SERVER_ERROR;
		}
		
		return result;
	}
	
	/**
	 * Clears the session fields only; the display name and stored preferences stay.
	 */
	public void signOut()
	{
		mLogged = false;
		mUsername = "";
		mPasswordDigest = "";
		mToken = "";
	}
	
	/**
	 * Needs a live session (username, digest, token) and a license key; otherwise returns FAILURE
	 * without contacting the server.
	 */
	public int changePassword(String newpassword)
	{
		int result = FAILURE;
		// validate the necessery information
		if (TextUtils.isEmpty(newpassword) 
				|| TextUtils.isEmpty(mUsername)
				|| TextUtils.isEmpty(mPasswordDigest)
				|| TextUtils.isEmpty(mToken)
				|| TextUtils.isEmpty(WalkApplication.getInstance().getLicenseKey())
				)
			return FAILURE;
		
		String url = WalkApplication.getInstance().getChangePasswordUrl();
		String newpwdDigest = WebUtil.Encrypt(newpassword,"<ENCRYPTION_KEY>");
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(newpwdDigest))
			return FAILURE;
		
		try {
			JSONObject request = new JSONObject();
			request.put("loginName", mUsername);
			request.put("oldPsw", mPasswordDigest);
			// The same encrypted new password fills both newPsw and configNewPsw.
			request.put("newPsw", newpwdDigest);
			request.put("configNewPsw", newpwdDigest);
			request.put("tocken", mToken);
			request.put("mLicenseKey", WalkApplication.getInstance().getLicenseKey());
			String parameter = request.toString();
			String ret = WebUtil.postQuery(url, parameter);
					
			JSONObject json = new JSONObject(ret);
				
			// The value is unused, but a missing MsgContent throws and turns the result into
			// SERVER_ERROR.
			json.getString("MsgContent");
			if ( json.getInt("MsgState") == 1) {
				// Updating the in-memory digest keeps a later changePassword sending the right
				// oldPsw.
				mPasswordDigest = newpwdDigest;
				if (mPref.getBoolean(KEY_SAVE_PASSWORD, false))
					mPref.edit().putString(KEY_PASSWORD_DIGEST, newpwdDigest).commit();
				result = SUCCESS; 
			} else {
				result = FAILURE;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = SERVER_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			result = SERVER_ERROR;
		}
		
		return result;
	}
	
	public static String getToken() {
		return mToken;
	}
	
	public static String getUsername() {
		return mUsername;
	}
	
	public static String getPersionName()
	{
		return mPersonName;
	}
	
	public static boolean isLogged() {
		return mLogged;
	}
	
	/**
	 * A fixed avatar.jpg inside the signed-in user's folder.
	 */
	public static String getUserAvatarPath()
	{
		return WalkApplication.getInstance().getSignedUserFolder() + File.separator + "avatar.jpg";
	}
	
	/**
	 * Example: sizeInDip 48 at density 2.0 gives 96 px, scaled to a 96x96 bitmap, rounded with
	 * radius 48 into a circle, with bounds 0,0,96,96.
	 */
	public static Drawable getUserAvatarDrawable(int sizeInDip)
	{
		Bitmap bp = ImageHelper.getExternalBitmap(getUserAvatarPath());
		Drawable drawable = null;
		if (bp != null)
		{
			Log.d(TAG, String.format("Draw avatar:%d", draw_times));
			
			float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, 
					WalkApplication.getInstance().getResources().getDisplayMetrics());
			bp = Bitmap.createScaledBitmap(bp, (int)size, (int)size, true);
			bp = ImageHelper.getRoundedCornerBitmap(bp, ((int)size)/2);
			drawable = new BitmapDrawable(WalkApplication.getInstance().getResources(), bp);
			if (drawable != null)
			{
				drawable.setBounds(0, 0, (int)size, (int)size);
			}
		} else 
		{
			// Without a saved avatar the bundled ic_user_avatar is returned unscaled.
			drawable = WalkApplication.getInstance().getResources().getDrawable(R.drawable.ic_user_avatar);
		}
		return drawable;
	}
	
	/**
	 * Copies the image behind the URI into the avatar file as JPEG at quality 100; any error is
	 * printed and swallowed.
	 */
	public static void createUserAvatar(Uri uri)
	{
		if (uri == null)
			return;

		try {
			File file = new File(getUserAvatarPath());
			// A directory at the avatar path would block FileOutputStream, so it is removed first.
			if (file.exists() && file.isDirectory())
				file.delete();
			
			Bitmap imgbp = MediaStore.Images.Media.getBitmap(WalkApplication.getInstance().getContentResolver(), uri);
			if (imgbp != null)
			{
				FileOutputStream out = new FileOutputStream(file);
				try {
					imgbp.compress(Bitmap.CompressFormat.JPEG, 100, out);	
					out.flush();
				} finally {
					out.close();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Same as the URI variant but encodes at JPEG quality 60.
	 */
	public static void createUserAvatar(Bitmap bitmap)
	{
		if (bitmap == null)
			return;

		try {
			File file = new File(getUserAvatarPath());
			if (file.exists() && file.isDirectory())
				file.delete();

			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);	
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	/**
	 * Uses the telephony device id, or the system serial number when the id is null, empty or all
	 * zeros.
	 */
	public String getUniqueDeviceID() {
		
		TelephonyManager tm = (TelephonyManager)  
				mActivity.getBaseContext(). 
				getSystemService(Context.TELEPHONY_SERVICE);  
		String strDeviceID = tm.getDeviceId(); 
		
		String strUniqueDeviceID = null;
		// SystemProperties is not public API, so it is reached by reflection; "unknown" is the
		// default, and a failed lookup leaves the result null.
		if (strDeviceID == null || strDeviceID.equals("") || strDeviceID.equals("000000000000000"))
		{
			// broken devices return 0 for deviceid, in which case we sub in the serial number
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				 Method get = c.getMethod("get", String.class, String.class);
				strUniqueDeviceID = (String) (get.invoke(c, "ro.serialno", "unknown" ));

	        } catch (Exception ignored) {
	        }
		}
		else
			strUniqueDeviceID = strDeviceID;

		Log.d(TAG, "deviceID: " + strUniqueDeviceID);
		return strUniqueDeviceID;
	}
	
	/**
	 * 判断是否需要设置图案密码。如果已经设置过则返回false;否则返回true.
	 */
	public boolean needSetPattern()
	{
		// Without preferences a pattern is always treated as needed; login clears the entry when a
		// different user signs in.
		if (mPref == null)
			return true;
		return mPref.getString(KEY_PATTERN_ENTRY, "").isEmpty();
	}
}
