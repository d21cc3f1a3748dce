/*
 * Dialog that drives a louvered shutter live. Every control first changes the
 * LouveredShutterInteractive wrapper and then sends the shared UnitItem through
 * UnitItemService.updateUnitItem. The seek bar runs inverted, so its progress is 100 minus the
 * shutter percentage. While dragging, only the local percentage and labels change; the value is
 * sent when the finger lifts. The min and max buttons send the value and then close the dialog.
 * The louver buttons send single step commands and leave the dialog open.
 */
package com.norrizo.client.louveredShutter.dialogs;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.dialogs.BaseDialog;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.louveredShutter.LouveredShutterInteractive;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;

public class LouveredShutterInteractiveDialog extends BaseDialog {

	private UnitItem unitItem;
	private SeekBar seekBar;
	private TextView seekBarValue;
	private LouveredShutterInteractive louveredShutter;
	private Context context;
	private DialogHelper dialogHelper;
	private ImageButton louveredUpAngleButton; 
	private ImageButton louveredDownAngleButton; 
	private ImageButton shutterMaxValueButton; 
	private ImageButton shutterMinValueButton; 

	/**
	 * setContentView and the context assignment must come before init, since init looks up views
	 * and updateView needs the context for the icon.
	 */
	public LouveredShutterInteractiveDialog(Context context, DialogHelper dialogHelper, LouveredShutterInteractive louveredShutter) {

		super(context, R.style.switchDialog);
		this.unitItem = louveredShutter.getUnitItem();
		this.louveredShutter = louveredShutter;
		setContentView(R.layout.dialog_louvered_shutter);
		this.dialogHelper = dialogHelper;
		this.context = context;
		init();
	}

	// Sets the correct icons and values of the shutter
	private void updateShutter() {
		
		// 0 selects the min button, 100 the max button, and any other value neither.
		int shutterValue = this.louveredShutter.getShutterPercentage();
		if (shutterValue == 0) {
			shutterMinValueButton.setSelected(true);
			shutterMaxValueButton.setSelected(false);
		} else if (shutterValue == 100) {
			shutterMinValueButton.setSelected(false);
			shutterMaxValueButton.setSelected(true);
		} else {
			shutterMinValueButton.setSelected(false);
			shutterMaxValueButton.setSelected(false);
		}
		// E.g. a shutter at 30 percent shows progress 70 and the label "70%".
		final int progress = valueToProgress(shutterValue);

		seekBar.setProgress(progress);
		seekBarValue.setText(String.valueOf(progress) + "%");
	}

	private void updateView() {

		((ImageView) findViewById(R.id.switchIconImageButton)).setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));
		((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
		((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);

		updateShutter();
	}

	private void setupInteractiveEvents() {

		// Each press replaces the unit value with a step command and sends it at once; the shutter
		// controls are not refreshed.
		louveredUpAngleButton.setOnClickListener(view -> {
			louveredShutter.incrementLouvered(true);
			UnitItemService.updateUnitItem(unitItem);
		});

		louveredDownAngleButton.setOnClickListener(view -> {
			louveredShutter.incrementLouvered(false);
			UnitItemService.updateUnitItem(unitItem);
		});

                final ImageButton closeButton = (ImageButton) findViewById(R.id.close);
                closeButton.setOnClickListener(view -> dialogHelper.hideDialog());

                // Sending 100 or 0 is followed by closing the dialog, so these act as one-tap
                // final choices.
                shutterMaxValueButton.setOnClickListener(view -> {

                    louveredShutter.setShutterPercentage(100);
                    UnitItemService.updateUnitItem(unitItem);
                    dialogHelper.hideDialog();
                });

                shutterMinValueButton.setOnClickListener(view -> {

                    louveredShutter.setShutterPercentage(0);
                    UnitItemService.updateUnitItem(unitItem);
                    dialogHelper.hideDialog();
                });

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Only the end of a drag reaches the device, which avoids sending one update per
				// intermediate progress value.
				final int value = progressToValue(seekBar.getProgress());
				louveredShutter.setShutterPercentage(value);
				UnitItemService.updateUnitItem(unitItem);

				updateShutter();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Also runs for changes the code makes itself; updateShutter writes back the same
				// progress it was given.
				final int value = progressToValue(progress);
				louveredShutter.setShutterPercentage(value);

				updateShutter();
			}
		});

	}

	private void init() {

		this.louveredUpAngleButton = (ImageButton) findViewById(R.id.louveredUp);
		this.louveredDownAngleButton = (ImageButton) findViewById(R.id.louveredDown);
		this.shutterMaxValueButton = (ImageButton) findViewById(R.id.shutterMaxValueButton);
		this.shutterMinValueButton = (ImageButton) findViewById(R.id.shutterMinValueButton);
		this.seekBar = (SeekBar) findViewById(R.id.seekBar);
		this.seekBarValue = (TextView) findViewById(R.id.shutterValue);

		updateView();
		setupInteractiveEvents();
	}

	/**
	 * Returns the raw unit value; after a louver press this is the step command rather than
	 * percentage | 0xff00.
	 */
	public int getState() {
		return this.unitItem.value;
	}

	/**
	 * The same subtraction serves both directions, e.g. 0 maps to 100 and 100 to 0.
	 */
	private int progressToValue(int progress) {
		return (100 - progress);
	}

	private int valueToProgress(int value) {
		return (100 - value);
	}
}
