package com.quadelor.walkwebclient;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;

/** SKELETON: to be written (issue 9). */
public class NavigationDrawerFragment extends Fragment {
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
	public void setUp(int fragmentId, DrawerLayout drawerLayout) { }
	public boolean isDrawerOpen() { return false; }
}
