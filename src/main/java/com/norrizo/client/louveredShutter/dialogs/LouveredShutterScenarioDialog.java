/*
 * Dialog that edits the shutter and louver settings of a LouveredShutterScenario without sending
 * anything to the device. The shutter buttons and seek bar, inverted as progress = 100 -
 * percentage, change only the scenario object. The louver buttons step the louver percentage by 10
 * and rotate three louver images to match. Only the OK button hands the UnitItem on: to the
 * ActionListener when one was given, otherwise as a local broadcast. Close just hides the dialog,
 * but edits already made to the scenario object stay.
 */
package com.norrizo.client.louveredShutter.dialogs;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.dialogs.BaseDialog;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.louveredShutter.LouveredShutterScenario;
import com.norrizo.data.UnitItem;

public class LouveredShutterScenarioDialog extends BaseDialog {

	private UnitItem unitItem;
	private SeekBar seekBar;
	private TextView seekBarValue;
	private LouveredShutterScenario louveredShutter;
	private Context context;
	private DialogHelper dialogHelper;
	private TextView louveredValue;
	private ImageButton louveredUpAngleButton;
	private ImageButton louveredDownAngleButton;
	private ImageButton shutterMaxValueButton;
	private ImageButton shutterMinValueButton;
	private ImageView louvered1;
	private ImageView louvered2;
	private ImageView louvered3;
	private DisplayMetrics metrics;
	private Button okButton;

	/**
	 * init has already run in the chained constructor, but the listener is only read when OK is
	 * clicked, so setting it afterwards is enough.
	 */
	public LouveredShutterScenarioDialog(Context context, DialogHelper dialogHelper, LouveredShutterScenario louveredShutter, ActionListener actionListener) {
        this(context, dialogHelper, louveredShutter);
        this.actionListener = actionListener;
    }

	public LouveredShutterScenarioDialog(Context context, DialogHelper dialogHelper, LouveredShutterScenario louveredShutter) {

		super(context, R.style.switchDialog);
		this.louveredShutter = louveredShutter;
		this.unitItem = louveredShutter.getUnitItem();
		setContentView(R.layout.dialog_louvered_shutter_scenario);
		this.dialogHelper = dialogHelper;
		this.context = context;
		init();
	}

	/**
	 * Update the angle of all louvered
	 */
	private void updateLouvered(float angle) {

		angle = transformLouveredPercentageToAngle(angle);

		// The rotation comes from the scenario's current louver percentage, e.g. 50 percent gives
		// 50*1.6+10-90 = 0 degrees.
		float newAngle = transformLouveredPercentageToAngle(this.louveredShutter.getLouveredPercentage());

		// The up button shows selected at 0 percent and the down button at 100 percent.
		if (this.louveredShutter.getLouveredPercentage() == 0) {
			this.louveredUpAngleButton.setSelected(true);
		} else
			this.louveredUpAngleButton.setSelected(false);

		if (this.louveredShutter.getLouveredPercentage() == 100) {
			this.louveredDownAngleButton.setSelected(true);
		} else
			this.louveredDownAngleButton.setSelected(false);

		// All three louver images get the same angle so they tilt together.
		this.louvered1.setRotation(newAngle);
		this.louvered2.setRotation(newAngle);
		this.louvered3.setRotation(newAngle);

		this.louveredValue.setText(String.valueOf(louveredShutter.getLouveredPercentage()) + "%");
	}

	// Sets the correct icons and values of the shutter
	private void updateShutter() {
		
		// Same selection rule as the live dialog: 0 selects min, 100 selects max, otherwise
		// neither.
		final int shutterValue = this.louveredShutter.getShutterPercentage();
		
		if (shutterValue == 0) {
			this.shutterMinValueButton.setSelected(true);
			this.shutterMaxValueButton.setSelected(false);
		} else if (shutterValue == 100) {
			this.shutterMinValueButton.setSelected(false);
			this.shutterMaxValueButton.setSelected(true);
		} else {
			this.shutterMinValueButton.setSelected(false);
			this.shutterMaxValueButton.setSelected(false);
		}
		
		// E.g. a 25 percent shutter shows progress 75 and the label "75%".
		final int progress = valueToProgress(shutterValue);
		this.seekBar.setProgress(progress);
		this.seekBarValue.setText(String.valueOf(progress) + "%");
	}

	private void updateView() {

		((ImageView) findViewById(R.id.switchIconImageButton)).setImageResource(Globals.getDrawableResourceID(context, this.unitItem.iconIndex, true));
		((TextView) findViewById(R.id.unitName)).setText(this.unitItem.name);
		((TextView) findViewById(R.id.unitLocation)).setText(this.unitItem.zoneName);

		this.updateShutter();
		this.updateLouvered(this.louveredShutter.getLouveredPercentage());
	}

	private void setupInteractiveEvents() {

		// Up lowers the louver percentage by 10 and down raises it by 10; updateLouvered then
		// redraws from the new stored value.
		louveredUpAngleButton.setOnClickListener(view -> {
			float angle = louveredShutter.getLouveredPercentage();
			louveredShutter.incrementLouveredPercentage(-10);
			updateLouvered(angle);
		});

		louveredDownAngleButton.setOnClickListener(view -> {
			float angle = louveredShutter.getLouveredPercentage();
			louveredShutter.incrementLouveredPercentage(10);
			updateLouvered(angle);
		});

                final ImageButton closeButton = (ImageButton) findViewById(R.id.close);
                closeButton.setOnClickListener(view -> dialogHelper.hideDialog());

                // Unlike the live dialog, these only change the scenario and refresh the controls;
                // the dialog stays open until OK or close.
                shutterMaxValueButton.setOnClickListener(view -> {

                    louveredShutter.setShutterPercentage(100);
                    updateShutter();
                });

                shutterMinValueButton.setOnClickListener(view -> {

                    louveredShutter.setShutterPercentage(0);
                    updateShutter();
                });

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Repeats the onProgressChanged work; nothing is sent because the scenario is only
				// committed through OK.
				int value = progressToValue(seekBar.getProgress());
				louveredShutter.setShutterPercentage(value);

				updateShutter();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				final int value = progressToValue(progress);
				louveredShutter.setShutterPercentage(value);

				updateShutter();
			}
		});

		this.okButton = (Button) findViewById(R.id.louveredShutterOkButton);
		// Both branches hide the dialog afterwards, so OK always ends the edit.
		this.okButton.setOnClickListener(view -> {
		        if (actionListener != null) {
                    actionListener.onAction(unitItem);
                } else {
                    // The "sb-source" extra names this dialog so receivers can tell where the unit
                    // settings came from; "sb-param" carries the edited UnitItem.
                    final Intent intent = new Intent("norrizo-local-broadcast-messages");
                    intent.putExtra("sb-source", "ShutterDialog");
                    intent.putExtra("sb-param", this.unitItem);

                    // broadcast the shutter settings to all GUI modules
                    LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
                }
				this.dialogHelper.hideDialog();
		});
	}

	private void init() {

		this.louveredUpAngleButton = (ImageButton) findViewById(R.id.louveredUp);
		this.louveredDownAngleButton = (ImageButton) findViewById(R.id.louveredDown);
		this.louvered1 = (ImageView) findViewById(R.id.louvered_1);
		this.louvered2 = (ImageView) findViewById(R.id.louvered_2);
		this.louvered3 = (ImageView) findViewById(R.id.louvered_3);
		this.metrics = context.getResources().getDisplayMetrics();
		this.shutterMaxValueButton = (ImageButton) findViewById(R.id.shutterMaxValueButton);
		this.shutterMinValueButton = (ImageButton) findViewById(R.id.shutterMinValueButton);
		this.seekBar = (SeekBar) findViewById(R.id.seekBar);
		this.seekBarValue = (TextView) findViewById(R.id.shutterValue);
		this.louveredValue = (TextView) findViewById(R.id.louveredValue);

		this.updateView();
		this.setupInteractiveEvents();
	}

	/**
	 * Inverts between progress and percentage, e.g. progress 75 is 25 percent and back again.
	 */
	private int progressToValue(final int progress) {
		return (100 - progress);
	}

	private int valueToProgress(final int value) {
		return (100 - value);
	}

	/**
	 * Transform the louvered percentage to angle value.
	 */
	private float transformLouveredPercentageToAngle(float louveredPercentage) {

		// A linear map from 0..100 percent to -80..80 degrees: 0 gives -80, 50 gives 0, and 100
		// gives 160+10-90 = 80.
		return ((louveredPercentage * 1.6f + 10f) - 90f);
	}
}
