package com.norrizo.client.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.R;

import java.util.ArrayList;

/**
 * The side menu of MainActivity. It lists the main screens and reports the chosen one to the host
 * through MenuDrawerCallbacks. It is not a MainActivityTopFragment: it is attached while the
 * host's content view is being set.
 */
public class MenuDrawerFragment extends Fragment {

	/**
	 * Implemented by the host activity; each entry of the menu has its own callback.
	 */
	public interface MenuDrawerCallbacks {
		void onMenuDrawerMain();

		void onMenuDrawerTimers();

		void onMenuDrawerScenarios();

		void onMenuDrawerUsers();

		void onMenuDrawerPlaces();

		void onMenuDrawerStatus();

		void onMenuDrawerSettings();

		void onMenuDrawerAbout();

		void onMenuDrawerTech();
	}

	/**
	 * The menu entries, in the order they are listed.
	 */
	private enum MenuEntry {
		MAIN(R.string.home),
		TIMERS(R.string.timers_list_title),
		SCENARIOS(R.string.scenarios_list_title),
		USERS(R.string.users_title),
		PLACES(R.string.places_title),
		STATUS(R.string.status_title),
		SETTINGS(R.string.settings_title),
		ABOUT(R.string.about_title),
		TECH(R.string.tech_title);

		final int titleId;

		MenuEntry(int titleId) {
			this.titleId = titleId;
		}
	}

	private MenuDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private final ArrayList<MenuEntry> mEntries = new ArrayList<MenuEntry>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (MenuDrawerCallbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_menu_drawer, container, false);
		ListView listView = rootView.findViewById(R.id.menuDrawerListView);

		// The technician entry is listed only in technician mode.
		ArrayList<String> titles = new ArrayList<String>();
		mEntries.clear();
		for (MenuEntry entry : MenuEntry.values()) {
			if (entry == MenuEntry.TECH && !Globals.DEBUG_TECH)
				continue;
			mEntries.add(entry);
			titles.add(getString(entry.titleId));
		}

		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener((parent, view, position, id) -> selectEntry(mEntries.get(position)));
		return rootView;
	}

	/**
	 * Must be called by the host once its layout is set. fragmentId is the id of this fragment's
	 * view inside drawerLayout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void openDrawer() {
		if (mDrawerLayout != null)
			mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void closeDrawer() {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	/**
	 * The host's callbacks switch the screen and close the drawer themselves.
	 */
	private void selectEntry(MenuEntry entry) {
		if (mCallbacks == null)
			return;

		switch (entry) {
			case MAIN:
				mCallbacks.onMenuDrawerMain();
				break;
			case TIMERS:
				mCallbacks.onMenuDrawerTimers();
				break;
			case SCENARIOS:
				mCallbacks.onMenuDrawerScenarios();
				break;
			case USERS:
				mCallbacks.onMenuDrawerUsers();
				break;
			case PLACES:
				mCallbacks.onMenuDrawerPlaces();
				break;
			case STATUS:
				mCallbacks.onMenuDrawerStatus();
				break;
			case SETTINGS:
				mCallbacks.onMenuDrawerSettings();
				break;
			case ABOUT:
				mCallbacks.onMenuDrawerAbout();
				break;
			case TECH:
				mCallbacks.onMenuDrawerTech();
				break;
		}
	}
}
