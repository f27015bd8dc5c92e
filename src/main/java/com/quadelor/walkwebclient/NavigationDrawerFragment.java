/*
 * Fills the drawer with the signed-in user's avatar and name and a list of pages from the local
 * navigation config, and reports each pick through the host activity's NavigationDrawerCallbacks.
 * Calls must come in order: onAttach stores the activity as the callback, onCreateView builds the
 * list, and then the activity calls setUp, which stores the drawer and picks page 0. selectItem
 * and isDrawerOpen use mDrawerLayout and mFragmentContainerView, so both need setUp to have run.
 */
package com.quadelor.walkwebclient;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quadelor.walkwebclient.account.AccountManager;

/**
 * Fragment of the navigation drawer: the signed-in user and the list of navigation pages. Picking
 * a page closes the drawer and tells the activity its position.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement the callbacks,
		// so a wrong host fails as soon as the fragment attaches.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_web_navigation_drawer, container, false);

		// 用户信息
		((ImageView) rootView.findViewById(R.id.image_user))
				.setImageDrawable(AccountManager.getUserAvatarDrawable(48));
		((TextView) rootView.findViewById(R.id.text_user_name))
				.setText(AccountManager.getPersionName());

		// 页面列表
		mDrawerListView = (ListView) rootView.findViewById(R.id.list_pages);
		// SimpleAdapter binds each map's image_id, name and url to the icon, name and url views,
		// pairing the two arrays by index.
		mDrawerListView.setAdapter(new SimpleAdapter(getActivity(),
				WalkApplication.getInstance().getLocalNavigationConfig(true),
				R.layout.item_of_drawer_page_list,
				new String[] { "image_id", "name", "url" },
				new int[] { R.id.image_page_item_icon,
						R.id.text_page_item_name, R.id.text_page_item_url }));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});

		return rootView;
	}

	/**
	 * Needs setUp to have run, because both fields are set there.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * The first page is picked here.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The fragment's own container in the activity's layout, which is the drawer view that
		// gets opened and closed.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// The activity leaves its menu out while the drawer is open, so it is redrawn on each
		// change.
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				getActivity().invalidateOptionsMenu();
			}
		});

		// Picking page 0 here makes the activity show the first page at start.
		selectItem(0);
	}

	private void selectItem(int position) {
		// The row is checked before the drawer closes, and the activity is told last; position is
		// the row in the adapter's list.
		mDrawerListView.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
