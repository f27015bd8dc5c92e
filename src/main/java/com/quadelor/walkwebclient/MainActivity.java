/*
 * Hosts a navigation drawer and, for each selected drawer entry, swaps a web-page fragment into
 * the container. Drawer position p becomes section p+1, and the fragment reads entry p of the
 * app's local navigation config for its page name and url. On attach, the fragment calls back into
 * the activity to set the title from that same entry. The fragment tracks its load state through
 * WebView callbacks and invalidates the options menu, so onPrepareOptionsMenu re-syncs the
 * stop/refresh icon and back/forward enablement, and onOptionsItemSelected routes those items to
 * the fragment.
 */
package com.quadelor.walkwebclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	/**
	 * Application singleton, taken at field initialisation; it supplies the navigation config that
	 * titles are read from.
	 */
	private WalkApplication mApp = WalkApplication.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The layout must declare this fragment, because setUp is called on it unconditionally
		// below.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();
		// Drawer positions are zero-based but section numbers are one-based, e.g. position 0
		// becomes section 1, which maps back to config entry 0.
		fragmentManager.beginTransaction()
				.replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
				.commit();
	}

	@SuppressWarnings("unchecked")
	public void onSectionAttached(int number) {
		try {
			List<Map<String, Object>> conf = mApp
					.getLocalNavigationConfig(true);
			// An index past the end of the config, or an entry without "name", throws; the catch
			// below then leaves mTitle and the action bar title unchanged.
			mTitle = conf.get(number - 1).get("name").toString();

			if(mTitle != null)
				getActionBar().setTitle(mTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = false;
		// The menu is inflated only while the drawer is closed, so the items looked up in
		// onPrepareOptionsMenu may be absent.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			res = true;
		} else {
			res = super.onCreateOptionsMenu(menu);
		}		
		
		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// findItem returns null when R.menu.main was not inflated (drawer open), hence the
		// per-item null checks.
		MenuItem item_sf = menu.findItem(R.id.action_stop_or_refresh);
		MenuItem item_back = menu.findItem(R.id.action_back);
		MenuItem item_forward = menu.findItem(R.id.action_forward);
		PlaceholderFragment frag = (PlaceholderFragment) getFragmentManager()
				.findFragmentById(R.id.container);
		if (frag != null) {
			if (item_sf != null) {
				item_sf.setIcon(frag.isLoading() ? R.drawable.ic_action_remove
						: R.drawable.ic_action_refresh);
			}
			if (item_back != null) {
				setDisabledItemGrey(item_back, frag.canGoBack());
			}
			if (item_forward != null) {
				setDisabledItemGrey(item_forward, frag.canGoForward());
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The icon is mutated before tinting so the grey filter stays on this item's drawable and does
	 * not reach other users of the same resource.
	 */
	private void setDisabledItemGrey(MenuItem item, boolean enabled) {
		if (item != null) {
			Drawable icon = item.getIcon();
			if (!enabled) {
				icon.mutate().setColorFilter(Color.GRAY,
						PorterDuff.Mode.SRC_IN);
			}
			item.setEnabled(enabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean res = true;
		int id = item.getItemId();

		PlaceholderFragment frag = (PlaceholderFragment) getFragmentManager()
				.findFragmentById(R.id.container);
		if (frag != null) {
			// One item serves two roles: it stops a load in progress and otherwise reloads,
			// matching the icon chosen in onPrepareOptionsMenu.
			if (id == R.id.action_stop_or_refresh) {
				if (frag.isLoading()) {
					frag.stopLoading();
				} else {
					frag.reLoad();
				}
				return res;
			} else if (id == R.id.action_back) {
				if (frag.canGoBack()) {
					frag.goBack();
				}
				return res;
			} else if (id == R.id.action_forward) {
				if (frag.canGoForward()) {
					frag.goForward();
				}
			}
		}

		res = super.onOptionsItemSelected(item);
		return res;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Bundle keys filled from the config entry in newInstance and read back in onCreateView.
		 */
		private static final String ARG_PAGE_URL = "page_url";
		private static final String ARG_PAGE_NAME = "page_name";

		private static int INSTANCES_CNT = 0;
		private WebView mPage = null;
		ProgressBar mProgress = null;
		/**
		 * Reads true until a page-finished callback arrives; isLoading feeds the stop/refresh
		 * icon.
		 */
		boolean mIsLoading = true;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			INSTANCES_CNT++;

			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);

			List<Map<String, Object>> conf = WalkApplication.getInstance()
					.getLocalNavigationConfig(true);
			// Section 3 reads conf.get(2), taking its "name" and "url" as strings.
			int i = sectionNumber - 1;
			try {
				Map<String, Object> map = conf.get(i);
				args.putString(ARG_PAGE_NAME, map.get("name").toString());
				args.putString(ARG_PAGE_URL, map.get("url").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_web_page,
					container, false);

			mProgress = (ProgressBar) rootView
					.findViewById(R.id.progress_load_page);
			// Reset for each new view, since the fragment object can outlive an earlier view.
			mIsLoading = true;

			// 页面控件
			mPage = (WebView) rootView.findViewById(R.id.webview_page);
			mPage.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int progress) {
					if (mProgress != null) {
						mProgress.setProgress(progress);
					}
				}

			});
			mPage.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Callbacks can arrive after the fragment is detached, when getActivity() is
					// null; isAdded guards every use of the activity.
					if(isAdded()){
						Toast.makeText(getActivity(), "网络连接失败！",Toast.LENGTH_SHORT)
								.show();
					}
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					if(isAdded()){
						mProgress.setVisibility(View.VISIBLE);
						mIsLoading = true;
						// Makes the activity rebuild its menu so the icon switches to stop and
						// back/forward state is refreshed.
						getActivity().invalidateOptionsMenu();
						super.onPageStarted(view, url, favicon);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if(isAdded()){
						mProgress.setVisibility(View.GONE);
						mIsLoading = false;
						// Triggers the same menu refresh as on page start, now showing refresh and
						// any newly available history.
						getActivity().invalidateOptionsMenu();
						super.onPageFinished(view, url);
					}
				}
			});

			WebSettings webSettings = mPage.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// 设置WebView属性、加载页面
			String url = getArguments().getString(ARG_PAGE_URL);
			// newInstance stores no url for a config entry without one, or a section past the
			// end of the config: such a section loads no page.
			if(url == null){
				mIsLoading = false;
				return rootView;
			}
			if(!url.startsWith("http://") && !url.startsWith("https://")){
				url = "http://" + url;
			}
			if(!url.endsWith("/")){
				url += "/";
			}
			mPage.loadUrl(url);

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// Fires when the fragment attaches to the activity, setting the title from the same
			// config entry that newInstance read.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}

		public boolean isLoading() {
			return mIsLoading;
		}

		public boolean canGoBack() {
			// mPage is null until onCreateView runs, so the history queries answer false before
			// then.
			return mPage == null ? false : mPage.canGoBack();
		}

		public boolean canGoForward() {
			return mPage == null ? false : mPage.canGoForward();
		}

		public void stopLoading() {
			if (mPage != null) {
				mPage.stopLoading();
			}
		}

		public void reLoad() {
			if (mPage != null) {
				// Reloads by running script in the page, forcing a fresh load rather than
				// re-requesting the url.
				mPage.loadUrl("javascript:window.location.reload( true )");
			}
		}

		public void goBack() {
			if (mPage != null) {
				mPage.goBack();
			}
		}

		public void goForward() {
			if (mPage != null) {
				mPage.goForward();
			}
		}
	}

}
