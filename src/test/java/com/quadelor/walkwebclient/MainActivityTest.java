/*
 * Checks the drawer browser built from the navigation config. The tests cover which URL and title
 * the first entry and a picked entry load, when the back menu item is enabled, and how an entry
 * without a URL or a late load error is handled. Helpers start the activity and drain the main
 * looper so that posted loads run, then read the state through Robolectric shadows.
 */
package com.quadelor.walkwebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The navigation-drawer browser on the bundled navigation config (平台首页, 办公门户). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first page is loaded by posted work, so the looper is drained before the URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void pickSecondEntry(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list_pages);
		// Builds the row for position 1 from the adapter and clicks it as the list would, passing
		// its position and id.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loadedUrl(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview_page)).getLastLoadedUrl();
	}

	/** The back item of the options menu as the activity builds and prepares it now. */
	private static MenuItem backItem(MainActivity activity) {
		// Builds a fresh menu each time, so the enabled state reflects the history at this moment
		// rather than at an earlier build.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_back);
	}

	@Test
	public void opensOnFirstEntry() {
		MainActivity activity = start();

		assertEquals("http://127.0.0.1:18080/pages/home/", loadedUrl(activity));
		assertEquals("平台首页", activity.getActionBar().getTitle());
	}

	@Test
	public void pickingSecondEntryOpensIt() {
		MainActivity activity = start();
		pickSecondEntry(activity);

		assertEquals("http://127.0.0.1:18080/pages/oa/", loadedUrl(activity));
		assertEquals("办公门户", activity.getActionBar().getTitle());
	}

	@Test
	public void backDisabledUntilHistory() {
		MainActivity activity = start();
		assertFalse(backItem(activity).isEnabled());

		// The shadow keeps no history of its own: the shown page, then a link followed from it.
		WebView page = (WebView) activity.findViewById(R.id.webview_page);
		shadowOf(page).pushEntryToHistory(loadedUrl(activity));
		shadowOf(page).pushEntryToHistory("http://127.0.0.1:18080/pages/home/next");
		assertTrue(backItem(activity).isEnabled());
	}

	@Test
	public void entryWithoutUrlOpensWithNoPage() throws Exception {
		// Replaces the navigation config before the activity reads it, with one entry that has a
		// name and an icon but no url attribute.
		try (FileOutputStream out = new FileOutputStream(new File(
				WalkApplication.getInstance().getAppConfigPath(), "navigationconfig.xml"))) {
			out.write("<navigation><item name=\"Reports\" image=\"ic_logo_oa\" /></navigation>".getBytes("UTF-8"));
		}
		MainActivity activity = start();

		// No page is loaded at all, while the title still comes from the entry's name.
		assertNull(loadedUrl(activity));
		assertEquals("Reports", activity.getActionBar().getTitle());
	}

	@Test
	public void loadErrorAfterSwitchingSectionsIsIgnored() {
		MainActivity activity = start();
		WebView firstPage = (WebView) activity.findViewById(R.id.webview_page);
		// Keeps the client that served the first entry so that it can report an error after the
		// switch.
		WebViewClient firstClient = shadowOf(firstPage).getWebViewClient();
		pickSecondEntry(activity);

		// The error names the current URL but comes from the old client, and no toast follows.
		firstClient.onReceivedError(firstPage, WebViewClient.ERROR_CONNECT, "refused", loadedUrl(activity));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
