package com.norrizo.client.widgets;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter for the tab bars: the page at a position is the fragment stored under that index.
 */
public class BarAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> items;

    public BarAdapter(FragmentManager fragmentManager, SparseArray<Fragment> items) {
        super(fragmentManager);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
