package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStub;

import com.quadelor.walkwebclient.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, a stand-in for the device (the host): starts the backend stand-in on the port that the
 * bundled config names, launches a launcher activity of the manifest under Robolectric (the first,
 * or the one that {@code -Dlauncher=<simple name>} names), lets the splash run to its end and prints
 * the screen that it reached with the texts it shows. Run it with
 * {@code mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		BackendStub backend = BackendStub.start(18080, "stubs/backend/backend-data.txt");
		try {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			// The manifest's launcher entries in its order: SplashActivity, then MainActivity.
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			List<String> launchers = new ArrayList<String>();
			for (ResolveInfo resolved : pm.queryIntentActivities(launch, 0)) {
				launchers.add(resolved.activityInfo.name);
			}
			List<String> entries = new ArrayList<String>();
			for (ActivityInfo info : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
				if (launchers.contains(info.name)) {
					entries.add(info.name);
				}
			}
			// -Dlauncher=<simple name> picks an entry; the first is the default.
			String wanted = System.getProperty("launcher");
			String entry = wanted == null ? entries.get(0) : pkg + "." + wanted;
			if (!entries.contains(entry)) {
				throw new IllegalArgumentException("No launcher entry " + wanted + " among " + entries);
			}
			launch.setClassName(pkg, entry);
			Activity current = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(entry).asSubclass(Activity.class), launch).setup().get();
			System.out.println("Started " + current.getClass().getSimpleName());
			long end = System.currentTimeMillis() + 30000;
			// The splash runs to its end and opens the next screen; MainActivity stays open by itself.
			while (entry.equals(entries.get(0)) && System.currentTimeMillis() < end && !current.isFinishing()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(20);
			}
			for (Intent next = shadowOf(current).getNextStartedActivity(); next != null;
					next = shadowOf(current).getNextStartedActivity()) {
				if (next.getComponent() == null || !next.getComponent().getPackageName().equals(pkg)) {
					System.out.println("Offered to another app: " + next);
					continue;
				}
				current = Robolectric.buildActivity(Activity.class.getClassLoader()
						.loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			DrawerLayout drawer = (DrawerLayout) current.findViewById(R.id.drawer_layout);
			if (drawer != null) {
				// the drawer browser: its drawer opened, as a user would, to show the pages it offers
				drawer.openDrawer(Gravity.START, false);
			}
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen reached: " + current.getClass().getSimpleName() + " (" + current.getTitle() + ")");
			printTexts(current.getWindow().getDecorView());
		} finally {
			backend.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "[" + text.getHint() + "]";
			if (!shown.isEmpty()) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
