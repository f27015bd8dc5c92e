package host;

import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.MediaStore;

import com.quadelor.walkwebclient.WalkApplication;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the device's part under Robolectric (the host): external storage is mounted and the
 * manifest's permissions are granted and the media provider's stand-in is registered before the app's
 * own WalkApplication.onCreate sets its paths.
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
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		MediaProvider provider = new MediaProvider();
		provider.attachInfo(this, media);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
		super.onCreate();
	}
}
