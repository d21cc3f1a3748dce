/*
 * Holds one tab's page fragment, header button, label and whether it can be selected.
 */
package com.norrizo.client.gui;

import android.widget.Button;

import androidx.fragment.app.Fragment;

public class TabContainer {

	public Fragment fragment;
	public boolean isEnabled;
	public Button button;
	public String name;
}
