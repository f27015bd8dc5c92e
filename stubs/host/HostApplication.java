package host;

import android.os.Environment;

import com.quadelor.walkwebclient.WalkApplication;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the device's part under Robolectric (the host): external storage is mounted and the
 * manifest's permissions are granted before the app's own WalkApplication.onCreate sets its paths.
 * The tests and AppHost run the app with this application class (robolectric.properties).
 */
public class HostApplication extends WalkApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			String[] permissions = getPackageManager().getPackageInfo(getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
			org.robolectric.Shadows.shadowOf(this).grantPermissions(permissions);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
