/*
 * Shows switch statuses fetched from the central unit in two swipeable tabs, one for every unit
 * and one for faulty units. onCreateView inflates the layout and requests statistics with this
 * fragment as the handler. onReceive posts the result to the UI thread, where handleReceivedData
 * groups the single statuses by unitId, builds one StatusTabFragment per list, creates the tab
 * buttons and wires the ViewPager. Tab clicks and page swipes both go through selectTab, which
 * moves the selector bar, marks the selected button and sets the pager's page, so the three stay
 * in step.
 */
package com.norrizo.client.menu.switchesStatus;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.gui.TabContainer;
import com.norrizo.client.widgets.BarAdapter;
import com.norrizo.data.GroupedEuStatus;
import com.norrizo.data.SingleEuStatus;

import java.util.HashMap;
import java.util.Vector;

public class StatusFragment extends Fragment implements CuResponseHandler, MainActivity.MainActivityTopFragment {

	private ProgressBar mProgressBar;
	private LinearLayout mContent;
	private Vector<TabContainer> mTabsVector = new Vector<TabContainer>();
	private LinearLayout mTabsBar;
	private View mSelectorView;
	/**
	 * Width of one tab in pixels: the screen width divided by the tab count, used both as the
	 * selector's width and as its step per tab.
	 */
	private int mTabSize;
	BarAdapter tabAdapter;
	StatusTabFragment allFragment;
	StatusTabFragment faultsFragment;
	ViewPager mViewPager;
	protected View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_status_screen, container, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mContent = (LinearLayout) rootView.findViewById(R.id.content);

		// The request is asynchronous; the progress bar stays visible until handleReceivedData
		// runs.
		CuInterface.getStatistics(this);
		return rootView;
	}

	public void handleReceivedData(Object result, boolean error) {
		// The progress bar is hidden on error as well, but the content then stays hidden and no
		// tabs are built.
		mProgressBar.setVisibility(View.GONE);

		if (error)
			return;

		mContent.setVisibility(View.VISIBLE);

		SingleEuStatus[] singleEuStatusList = (SingleEuStatus[]) result;
		Vector<GroupedEuStatus> allSwitchesStatus = new Vector<GroupedEuStatus>();
		Vector<GroupedEuStatus> faultySwitchesStatus = new Vector<GroupedEuStatus>();
		
		// Group the single statuses by their unit
		HashMap<Integer, GroupedEuStatus> map = new HashMap<>();

		// Each status joins the group for its unitId; for example statuses with unitIds 5, 5 and 7
		// give two groups, the first holding two statuses.
		for (SingleEuStatus singleEuStatus : singleEuStatusList) {
			GroupedEuStatus groupedEuStatus = map.get(singleEuStatus.unitId);

			if(groupedEuStatus == null)
				groupedEuStatus = new GroupedEuStatus(singleEuStatus);
			else
				groupedEuStatus.addSingleEuStatus(singleEuStatus);

			map.put(singleEuStatus.unitId, groupedEuStatus);
		}

		// A faulty group goes into both lists, and rows follow HashMap iteration order rather than
		// the order of the response.
		for(GroupedEuStatus groupedEuStatus : map.values()){
			if(groupedEuStatus.isFaulty())
				faultySwitchesStatus.add(groupedEuStatus);
			allSwitchesStatus.add(groupedEuStatus);
		}

		map.clear();
		
		mTabsBar = (LinearLayout) rootView.findViewById(R.id.tabsBar);
		mSelectorView = rootView.findViewById(R.id.selectorView);
		allFragment = StatusTabFragment.newInstance(allSwitchesStatus);
		faultsFragment = StatusTabFragment.newInstance(faultySwitchesStatus);

		// A view created again gets its own two tabs, not the earlier view's as well.
		mTabsVector.clear();
		TabContainer all = new TabContainer();
		all.name = getString(R.string.all_tab_title);
		all.fragment = allFragment;
		mTabsVector.add(all);
		TabContainer faults = new TabContainer();
		faults.name = getString(R.string.fault_tab_title);
		faults.fragment = faultsFragment;
		mTabsVector.add(faults);

		SparseArray<Fragment> fragments = new SparseArray<Fragment>(mTabsVector.size());

		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		// For example a 1080-pixel-wide screen with two tabs gives 540 per tab, and the selector
		// becomes 540 by 4 pixels.
		mTabSize = size.x / mTabsVector.size();
		mSelectorView.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, 4));

		for (int i = 0; i < mTabsVector.size(); i++) {
			LinearLayout tabLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_button_layout, null);
			mTabsBar.addView(tabLayout);
			Button button = (Button) tabLayout.findViewById(R.id.tabHeaderButton);
			mTabsVector.elementAt(i).button = button;
			button.setText(mTabsVector.elementAt(i).name);
			// The tab index is stored as the tag so the shared click handler can recover which tab
			// was pressed.
			button.setTag(i);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					selectTab(position);
				}
			});

			tabLayout.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, LinearLayout.LayoutParams.WRAP_CONTENT));

			fragments.append(i, mTabsVector.elementAt(i).fragment);
		}

		tabAdapter = new BarAdapter(getActivity().getSupportFragmentManager(), fragments);

		mViewPager = (ViewPager) rootView.findViewById(R.id.editItemPager);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		mViewPager.setAdapter(tabAdapter);

		// Starts on the first tab, the list of all units, and places the selector under it.
		selectTab(0);
	}

	@Override
	public void onReceive(final Object result, final boolean error) {
		// A fragment that is no longer attached has no activity, so a late response is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					handleReceivedData(result, error);
				}
			});
		}
	}

	private void selectTab(int position) {
		animateBarSelector(position);

		for (int i = 0; i < mTabsVector.size(); i++) {
			mTabsVector.elementAt(i).button.setSelected(i == position ? true : false);
		}

		mViewPager.setCurrentItem(position);
	}

	private void animateBarSelector(int position) {
		Rect rect = new Rect();
		mSelectorView.getGlobalVisibleRect(rect);

		// translationX is measured from the selector's layout position, so with 540 per tab, tab 1
		// moves it to 540 and tab 0 back to 0.
		int newX = position * mTabSize;
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(mSelectorView, "translationX", newX);
		animatorX.setDuration(200);
		animatorX.setupStartValues();
		animatorX.start();
	}
}
