/*
 * Builds a tab bar and a swipeable page pager from a caller-supplied list of tab descriptions,
 * giving every tab an equal share of the screen width. onCreateView must run first, because
 * initTabs uses the bar, selector and root views it finds. Clicks on enabled headers and page
 * swipes both end in selectTab. selectTab slides the selector strip, marks and bolds the chosen
 * header and moves the pager. The tab list is shared state: initTabs stores each created header
 * button back into its entry, and selectTab reads those buttons.
 */
package com.norrizo.client.gui;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;

import java.util.ArrayList;

public class TabsFragment extends BaseSlideAnimatedFragment {

	/**
	 * Replaced wholesale by initTabs with the caller's list, so the caller's TabContainer objects
	 * receive their button references.
	 */
	private ArrayList<TabContainer> mTabsList = new ArrayList<TabContainer>();

	protected LinearLayout mTabsBar;
	private View mSelectorView;
	/**
	 * Pixel width of each header and of the selector strip; the selector's position for tab i is i
	 * times this value.
	 */
	private int mTabSize;

	protected View rootView;

	TabsAdapter tabAdapter;
	ViewPager2 mViewPager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

		mTabsBar= (LinearLayout) rootView.findViewById(R.id.tabsBar);
		mSelectorView=rootView.findViewById(R.id.selectorView);

		return rootView;
	}

	/**
	 * The varargs background is optional and only its first value is read. An empty tab list
	 * throws ArithmeticException at the width division.
	 */
	public void initTabs(ArrayList<TabContainer> tabs, int... tabsBarBackground) {

		// When a background is passed, Globals.MATION swaps it for a fixed colour; with none
		// passed the bar keeps its layout background.
		if(tabsBarBackground.length>=1)
			if (Globals.MATION)
				mTabsBar.setBackgroundColor(getResources().getColor(R.color.blue_01));
			else
				mTabsBar.setBackgroundResource(tabsBarBackground[0]);

		mTabsList= tabs;

		// add fragments to adapter
		ArrayList<Fragment> array= new ArrayList<Fragment>(mTabsList.size());

		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		// Integer division, e.g. a 1080 px wide screen with 3 tabs gives 360 px per tab, and any
		// remainder is left uncovered at the right edge.
		mTabSize= size.x/mTabsList.size();
		mSelectorView.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, LinearLayout.LayoutParams.MATCH_PARENT));

		for(int i=0; i<mTabsList.size(); ++i) {

			LinearLayout layout= (LinearLayout) getLayoutInflater().inflate(R.layout.tab_button_layout, null);
			mTabsBar.addView(layout);

			Button button= (Button) layout.findViewById(R.id.tabHeaderButton);
			this.mTabsList.get(i).button= button;

			this.mTabsList.get(i).button.setEnabled(this.mTabsList.get(i).isEnabled);

			if(this.mTabsList.get(i).isEnabled) {

				// The tag carries the tab index so the click handler knows which tab to select;
				// disabled tabs get no listener and grey text instead.
				button.setTag(i);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						int tabId= (int) v.getTag();
						selectTab(tabId);
					}
				});

			} else {
				this.mTabsList.get(i).button.setTextColor(Color.LTGRAY);
			}

			button.setText(this.mTabsList.get(i).name);

			layout.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Page i of the pager is tab i's fragment, so header indexes and pager positions line
			// up.
			array.add(i, this.mTabsList.get(i).fragment);
		}

		// The pages are this fragment's own, so they go and come back with it.
		tabAdapter= new TabsAdapter(getChildFragmentManager(), 	getLifecycle(), array);

		mViewPager=(ViewPager2) rootView.findViewById(R.id.tabFragmentPager);

		// Keeps the header bar in step when the user swipes between pages.
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);

				selectTab(position);
			}
		});
		mViewPager.setAdapter(tabAdapter);

		// select first tab by default
		selectTab(0);

		// handle special case of only one tab - remove tab-bar
		if (mTabsList.size() == 1) {
			// With one tab there is nothing to switch, so the bar and the strip behind it are
			// hidden.
			mTabsBar.setVisibility(View.GONE);

			// view behind bar
			rootView.findViewById(R.id.selectorContainer).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the visual state of every header, not just the new one, so the previous selection is
	 * cleared as well.
	 */
	private void selectTab(int position) {
		animateBarSelector(position);

		for (int i=0; i<mTabsList.size(); ++i) {
			mTabsList.get(i).button.setSelected(i==position);
		}

		// When reached from onPageSelected, this targets the page that is already current.
		mViewPager.setCurrentItem(position);

		Typeface unselectedFont= Typeface.defaultFromStyle(Typeface.NORMAL);
		Typeface selectedFont= Typeface.defaultFromStyle(Typeface.BOLD);

		// Exactly one header, the one at the given position, is bold; all the others are reset to
		// normal weight.
		for(int i=0; i<mTabsList.size(); ++i ) {
			if(i==position)
				mTabsList.get(position).button.setTypeface(selectedFont);
			else
				mTabsList.get(i).button.setTypeface(unselectedFont);
		}
	}

	private void animateBarSelector(int toPos) {

		Rect rect= new Rect();
		mSelectorView.getGlobalVisibleRect(rect);

		// translationX is absolute, e.g. tab 2 with 360 px tabs slides to 720; setupStartValues
		// takes the current translation as the start, so the strip animates from wherever it is
		// now.
		int toX= toPos*mTabSize;
		ObjectAnimator ani= ObjectAnimator.ofFloat(mSelectorView, "translationX", toX);
		ani.setDuration(200);
		ani.setupStartValues();
		ani.start();
	}

	/**
	 * Hands back the caller's own fragment instances by position instead of creating new ones,
	 * owned by this fragment's child manager and lifecycle.
	 */
	class TabsAdapter extends FragmentStateAdapter {

		private ArrayList<Fragment> array;

	    public TabsAdapter(final FragmentManager fragmentManager, Lifecycle lifecycle, ArrayList<Fragment> array) {
			super(fragmentManager,lifecycle);
			this.array= array;
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			return array.get(position);
		}

		@Override
	    public int getItemCount() {
            return array.size();
	    }
	}
}
