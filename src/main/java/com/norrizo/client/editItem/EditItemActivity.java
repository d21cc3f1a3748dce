/*
 * Shows the unit held in NorriZoApp.app.switchForAction as a row of tab buttons above a ViewPager,
 * with one page per tab. onCreate reads the edit-mode flag, closes at once when no unit is
 * selected, and otherwise starts ItemDataGlobalUpdater. Only the load callback, moved onto the UI
 * thread, calls buildDataTabs. That method picks tabs from the unit's kind, gives each button an
 * equal share of the screen width, and routes both button taps and page swipes to selectTab, which
 * keeps the buttons, selector bar and pager in step. Received broadcasts send backlight changes to
 * the details page and confirmed PIN deletes to deleteSwitch.
 */
package com.norrizo.client.editItem;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.NorriZoBaseActivity;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.dialogs.CommunicationLossDialog;
import com.norrizo.client.dialogs.PINCodeDialog;
import com.norrizo.client.editItem.data.ItemDataGlobalUpdater;
import com.norrizo.client.editItem.details.ViewItemDetailsFragment;
import com.norrizo.client.editItem.switches.TimedSwitchOptionsFragment;
import com.norrizo.client.editItem.switches.ViewIRCommandsFragment;
import com.norrizo.client.editItem.switches.ViewSwitchesFragment;
import com.norrizo.client.editItem.timers.EditItemTimersFragment;
import com.norrizo.client.gui.TabContainer;
import com.norrizo.client.somfy.edit.EditItemSomfySetupFragment;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.thermostat.edit.ThermostatSettingsFragment;
import com.norrizo.client.widgets.BarAdapter;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

import java.util.Vector;

/**
 * Tabbed view or edit screen for the unit in NorriZoApp.app.switchForAction. The tabs are built
 * only after ItemDataGlobalUpdater has finished loading.
 */
public class EditItemActivity extends NorriZoBaseActivity {

	/**
	 * Pager and adapter are set only in buildDataTabs, so selectTab can run only after loading has
	 * finished.
	 */
	ViewPager mViewPager;
	BarAdapter tabAdapter; // the viewpager adapter

	protected TextView mTitleTextView;
	protected ImageButton mCloseButton;
	protected ImageButton mBackButton;
	protected View rootView;
	protected UnitItem mUnitItem;

	/** Tells whether to start the Activity in Edit Mode or View Mode **/
	public static final String EDIT_MODE = "editItemActivity Edit mode";
	/**
	 * Defaults to true when the intent has no EDIT_MODE extra; it reaches the details, switches
	 * and timers pages through their argument bundle.
	 */
	private boolean editMode;

	// fragments
	ViewItemDetailsFragment detailsFragment;
	ViewSwitchesFragment switchesFragment;
	TimedSwitchOptionsFragment timedSwitchOptionsFragment;
	EditItemTimersFragment timersFragment;
	EditItemSomfySetupFragment editItemSomfySetupFragment;
	ViewIRCommandsFragment irCommandsFragment;

	/**
	 * The position of an entry in this vector is also its button tag, its ViewPager page and its
	 * selector offset.
	 */
	private Vector<TabContainer> mTabsVector = new Vector<TabContainer>(); // holds all tabs
	private LinearLayout mTabsBar;
	private View mSelectorView;
	/**
	 * Width in pixels of one tab, which is the screen width divided by the tab count; the selector
	 * moves by this amount per tab.
	 */
	private int mTabSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.activity_edit_item);

		editMode = getIntent().getBooleanExtra(EditItemActivity.EDIT_MODE, true);

		// Without a selected unit there is nothing to show, so the screen closes after the toast.
		if (null == NorriZoApp.app.switchForAction) {
			Toast.makeText(this, getApplication().getString(R.string.no_selected_switch), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mUnitItem = NorriZoApp.app.switchForAction;

		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setVisibility(View.GONE); // no back button in this Activity, tabs switch between the views
		mCloseButton = (ImageButton) findViewById(R.id.closeButton);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditItemActivity.this.finish();
				EditItemActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		mTitleTextView.setText(getString(R.string.switch_details_title));

		mTabsBar = (LinearLayout) findViewById(R.id.tabsBar);
		mSelectorView = findViewById(R.id.selectorView);

		// The tabs depend on the loaded unit data, so they are built in the load callback, and
		// runOnUiThread puts the view work on the main thread.
		new ItemDataGlobalUpdater(mUnitItem, new ItemDataGlobalUpdater.OnFinishLoadCallback() {

			@Override
			public void onFinishLoad() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						buildDataTabs();

					}
				});

			}
		}).load();

	}

	private void buildDataTabs() {
		// Read from the app object again after loading instead of reusing the reference taken in
		// onCreate.
		mUnitItem = NorriZoApp.app.switchForAction;
		// One bundle is shared by the details, switches and timers pages, so all of them get the
		// same edit-mode flag.
		Bundle bundle = new Bundle();
		bundle.putBoolean(EDIT_MODE, editMode);
		detailsFragment = new ViewItemDetailsFragment();
		detailsFragment.setArguments(bundle);

		timersFragment = EditItemTimersFragment.newInstance(mUnitItem);
		timersFragment.setArguments(bundle);

		// Details is always added first, so index 0 exists for the initial selectTab(0) and the
		// width division never divides by zero.
		TabContainer tabContainer = new TabContainer();
		tabContainer.name = getString(R.string.details);
		tabContainer.isEnabled = true;
		tabContainer.fragment = detailsFragment;
		mTabsVector.add(tabContainer);

		// Optional tabs follow in a fixed order: switches, timed switch, IR commands, Somfy setup,
		// thermostat settings, and finally timers.
		if (mUnitItem.isScenario()) {
			TabContainer tabContainerSwitches = new TabContainer();
			tabContainerSwitches.name = getString(R.string.switches);
			tabContainerSwitches.isEnabled = true;

			switchesFragment = new ViewSwitchesFragment();
			switchesFragment.setArguments(bundle);
			tabContainerSwitches.fragment = switchesFragment;
			mTabsVector.add(tabContainerSwitches);
		}

		if (mUnitItem.isTimedSwitch()) {
			TabContainer tabContainerTimedSwitch = new TabContainer();
			tabContainerTimedSwitch.name = getString(R.string.timed_switch);
			tabContainerTimedSwitch.isEnabled = true;
			timedSwitchOptionsFragment = new TimedSwitchOptionsFragment();
			// Running the timed switch once ends the screen; any other operate code leaves it
			// open.
			timedSwitchOptionsFragment.setOnOperateListener(new TimedSwitchOptionsFragment.OnOperateListener() {

				@Override
				public void onOperate(int op) {
					if (op == TimedSwitchOptionsFragment.OPERATE_ONCE) {
						EditItemActivity.this.finish();
						EditItemActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				}
			});
			tabContainerTimedSwitch.fragment = timedSwitchOptionsFragment;
			mTabsVector.add(tabContainerTimedSwitch);
		}

		if (mUnitItem.type == EndUnitType.VIRTUAL_IR_DEVICE.getValue()) {
			TabContainer tabContainerIRCommands = new TabContainer();
			tabContainerIRCommands.name = getString(R.string.ir_commands);
			tabContainerIRCommands.isEnabled = true;
			irCommandsFragment = new ViewIRCommandsFragment();
			// The cast relies on units of the virtual IR device type being IRDevice objects.
			irCommandsFragment.setIRDevice((IRDevice) mUnitItem);
			tabContainerIRCommands.fragment = irCommandsFragment;
			mTabsVector.add(tabContainerIRCommands);
		}

		if (mUnitItem.type == EndUnitType.SOMFY.getValue()) {
			TabContainer tabContainerSomfySetup = new TabContainer();
			tabContainerSomfySetup.name = getString(R.string.somfy_setup);
			tabContainerSomfySetup.isEnabled = true;
			editItemSomfySetupFragment = new EditItemSomfySetupFragment();
			editItemSomfySetupFragment.setUnitItem(mUnitItem);
			tabContainerSomfySetup.fragment = editItemSomfySetupFragment;
			mTabsVector.add(tabContainerSomfySetup);
		}

		if (mUnitItem.isThermostat()) {
			TabContainer tabContainerThermostatSettings = new TabContainer();
			tabContainerThermostatSettings.name = getString(R.string.settings);
			tabContainerThermostatSettings.isEnabled = true;
			ThermostatSettingsFragment thermostatSettingsFragment = new ThermostatSettingsFragment();
			thermostatSettingsFragment.setThermostat(new Thermostat(mUnitItem));
			tabContainerThermostatSettings.fragment = thermostatSettingsFragment;
			mTabsVector.add(tabContainerThermostatSettings);
		}

		TabContainer tabContainerTimers = new TabContainer();
		tabContainerTimers.name = getString(R.string.timers);
		tabContainerTimers.fragment = timersFragment;
		// Repeaters, two-way zones and sensors get no timers tab at all; every other unit has
		// timers as its last tab.
		if (NorriZoApp.app.switchForAction.getHardwareType() == EndUnitType.HardwareType.REPEATER || NorriZoApp.app.switchForAction.isTwoWayZone() || mUnitItem.getHardwareType() == EndUnitType.HardwareType.SENSOR) {
			tabContainerTimers.isEnabled = false;
		} else {
			tabContainerTimers.isEnabled = true;
			mTabsVector.add(tabContainerTimers);
		}

		SparseArray<Fragment> items = new SparseArray<Fragment>(mTabsVector.size());

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Example: a screen 1080 pixels wide with three tabs gives 360-pixel tabs; integer
		// division drops any remainder.
		mTabSize = size.x / mTabsVector.size();
		// The selector bar is exactly one tab wide and 4 pixels high.
		mSelectorView.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, 4));

		for (int i = 0; i < mTabsVector.size(); i++) {
			LinearLayout tabButtonLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_button_layout, null);
			mTabsBar.addView(tabButtonLayout);
			Button tabButton = (Button) tabButtonLayout.findViewById(R.id.tabHeaderButton);
			mTabsVector.elementAt(i).button = tabButton;
			mTabsVector.elementAt(i).button.setEnabled(mTabsVector.elementAt(i).isEnabled);

			if (mTabsVector.elementAt(i).isEnabled) {
				// The tab index is stored as the tag so that the shared click handler can recover
				// which tab was tapped.
				tabButton.setTag(Integer.valueOf(i));
				tabButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = (Integer) v.getTag();
						selectTab(tag);
					}
				});
			} else {
				mTabsVector.elementAt(i).button.setTextColor(Color.LTGRAY);
			}
			tabButton.setText(mTabsVector.elementAt(i).name);

			tabButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(mTabSize, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Pages are keyed by the same index as their tab, so a button index and a pager
			// position mean the same tab.
			items.append(i, mTabsVector.elementAt(i).fragment);
		}

		tabAdapter = new BarAdapter(getSupportFragmentManager(), items);
		mViewPager = (ViewPager) findViewById(R.id.editItemPager);
		// Keeps the buttons and the selector in step when the user swipes between pages instead of
		// tapping.
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		mViewPager.setAdapter(tabAdapter);

		// Opens on the details page.
		selectTab(0);
	}

	/**
	 * Slides the selector, marks only the chosen button as selected and shows the matching page;
	 * tabIndex must lie between 0 and the tab count minus 1.
	 */
	private void selectTab(int tabIndex) {
		animateBarSelector(tabIndex);
		for (int i = 0; i < mTabsVector.size(); i++) {
			mTabsVector.elementAt(i).button.setSelected(i == tabIndex);
		}

		mViewPager.setCurrentItem(tabIndex);
	}

	private void animateBarSelector(int tabIndex) {
		Rect rect = new Rect();
		mSelectorView.getGlobalVisibleRect(rect);
		// The offset is measured from the selector's layout position; for example, tab 2 with
		// 360-pixel tabs moves it to 720.
		float x = tabIndex * mTabSize;
		ObjectAnimator transAnim = ObjectAnimator.ofFloat(mSelectorView, "translationX", x);
		transAnim.setDuration(200);
		// Takes the current translation as the start value, so the selector slides from wherever
		// it is now.
		transAnim.setupStartValues();
		transAnim.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void handleReceivedMessage(Context context, Intent intent) {

		// sb-source names the sender; sb-param and sb-action carry its payload.
		String message = intent.getStringExtra("sb-source");
		Log.d("***", "message->" + message);
		Log.d("***", "attachedFragment->" + detailsFragment);

		if (message.equalsIgnoreCase("BacklightPopup")) {
			// The backlight value falls back to 0 when the extra is missing.
			int backlight = intent.getIntExtra("sb-param", 0);
			detailsFragment.updateBacklight(backlight, true);
			return;
		}

		if (message.equalsIgnoreCase("PINCodeDialog")) {

			UnitItem data = intent.getParcelableExtra("sb-param");
			if (data == null) {
				return;
			}
			// sb-action must name a PINCodeDialog.DialogMode constant; only SWITCH_DELETE triggers
			// any action.
			PINCodeDialog.DialogMode mode = PINCodeDialog.DialogMode.valueOf(intent.getStringExtra("sb-action"));
			switch (mode) {
				case SWITCH_DELETE:
					deleteSwitch(data);
					break;
			}
		}
	}

	public void deleteSwitch(final UnitItem item) {

		// The result comes back in a callback moved onto the UI thread: a timeout keeps the screen
		// open with a failure toast, and success closes it.
		CuInterface.deleteUnit(item, (param, timeout) -> EditItemActivity.this.runOnUiThread(() -> {

			if (timeout) {
				Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
			} else {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			}
		}));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK:
				// While the communication-loss dialog is showing, back returns false without
				// calling the base class, so the activity does not handle the key.
				if (CommunicationLossDialog.isShown())
					return false;
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

}
