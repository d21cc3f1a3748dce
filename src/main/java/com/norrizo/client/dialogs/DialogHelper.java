/*
 * Keeps track of one dialog at a time for the whole process. Each show method first dismisses the
 * tracked dialog through hideDialog, then builds the requested dialog for the unit, records it as
 * the tracked one and shows it. Each dialog is handed the shared helper instance.
 * showThermostatDialog neither hides the previous dialog nor shows the new one; it leaves both to
 * the caller, who receives the dialog.
 */
package com.norrizo.client.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.norrizo.client.louveredShutter.LouveredShutterInteractive;
import com.norrizo.client.louveredShutter.LouveredShutterScenario;
import com.norrizo.client.louveredShutter.dialogs.LouveredShutterInteractiveDialog;
import com.norrizo.client.louveredShutter.dialogs.LouveredShutterScenarioDialog;
import com.norrizo.client.somfy.dialogs.SomfyDialog;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.thermostat.dialog.ThermostatDialog;
import com.norrizo.data.UnitItem;

public class DialogHelper {
    /**
     * Created on the first getInstance call. The show methods pass this static field, not this, to
     * the dialogs, so it is null if a helper was built without getInstance.
     */
    static DialogHelper helper = null;
    /**
     * The dialog that the next hideDialog will dismiss; null when no dialog is tracked.
     */
    Dialog dialog = null;

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    public static DialogHelper getInstance() {
        if (helper == null)
            helper = new DialogHelper();
        return helper;

    }

    /**
     * Clears the reference, so a second call does nothing. A dialog closed by other means stays
     * tracked and is dismissed again here.
     */
    public void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * For each dialog type, the overload that takes an ActionListener and the one that takes
     * enabledInteractivePreview build the same class through its matching constructor.
     */
    public void showDimmerDialog(Context context , UnitItem unitItem,
                                 BaseDialog.ActionListener onActionListener) {
        hideDialog();
        dialog = new DimmerDialog(context , helper, unitItem, onActionListener);
        dialog.show();
    }

    public void showDimmerDialog(Context context , UnitItem unitItem,
                                 boolean enabledInteractivePreview) {
        hideDialog();
        dialog = new DimmerDialog(context , helper, unitItem, enabledInteractivePreview);
        dialog.show();
    }

	public void showTimerDelayDialog(Context context , UnitItem unitItem,
                                     boolean enabledInteractivePreview) {
        hideDialog();
        dialog = new TimerDelayDialog (context , helper, unitItem, enabledInteractivePreview);
        dialog.show();
    }

    public void showTimerDelayDialog(Context context , UnitItem unitItem,
                                     BaseDialog.ActionListener onActionListener) {
        hideDialog();
        dialog = new TimerDelayDialog (context , helper, unitItem, onActionListener);
        dialog.show();
    }

    public void showShutterDialog(Context context , UnitItem unitItem,
                                  BaseDialog.ActionListener onActionListener) {
        hideDialog();
        dialog = new ShutterDialog(context , helper, unitItem, onActionListener);
        dialog.show();
    }

    public void showShutterDialog(Context context , UnitItem unitItem,
                                  boolean enabledInteractivePreview) {
        hideDialog();
        dialog = new ShutterDialog(context , helper, unitItem, enabledInteractivePreview);
        dialog.show();
    }

    /**
     * The louvered shutter dialogs receive the unit wrapped in LouveredShutterInteractive or
     * LouveredShutterScenario rather than the bare unit.
     */
    public void showLouveredShutterDialog(Context context , UnitItem unitItem) {
        hideDialog();
        LouveredShutterInteractive louveredShutter = new LouveredShutterInteractive(unitItem);
        dialog = new LouveredShutterInteractiveDialog(context , helper, louveredShutter);
        dialog.show();
    }

    public void showLouveredShutterScenarioDialog(Context context , UnitItem unitItem) {
        hideDialog();
        LouveredShutterScenario louveredShutter = new LouveredShutterScenario(unitItem);
        dialog = new LouveredShutterScenarioDialog(context , helper, louveredShutter);
        dialog.show();
    }

    public void showLouveredShutterScenarioDialog(Context context , UnitItem unitItem,
                                                  BaseDialog.ActionListener onActionListener) {
        hideDialog();
        LouveredShutterScenario louveredShutter = new LouveredShutterScenario(unitItem);
        dialog = new LouveredShutterScenarioDialog(context , helper, louveredShutter, onActionListener);
        dialog.show();
    }

    public void showSomfyInteractiveDialog(Context context , UnitItem unitItem,
                                           boolean enabledInteractivePreview, boolean closeOnAction) {
        hideDialog();
        SomfyDialog somfyDialog = new SomfyDialog(context , helper, unitItem, enabledInteractivePreview);
        somfyDialog.setCloseOnAction(closeOnAction);
        dialog = somfyDialog;
        dialog.show();
    }

    /**
     * Returns the dialog without showing it and without dismissing the previous one, so the caller
     * must call show. The previously tracked dialog drops out of tracking, which means a later
     * hideDialog no longer closes it.
     */
    public ThermostatDialog showThermostatDialog(Context context , UnitItem unitItem,
                                                 boolean enabledInteractivePreview, BaseDialog.ActionListener onActionListener) {
        ThermostatDialog thermostatDialog = new ThermostatDialog(context , helper, new Thermostat(unitItem), enabledInteractivePreview, onActionListener);
        dialog = thermostatDialog;
        return thermostatDialog;
    }

    /**
     * Unlike the closeOnAction overload, this one attaches the listener and always closes on
     * action.
     */
    public void showSomfyInteractiveDialog(Context context , UnitItem unitItem,
                                           boolean enabledInteractivePreview, BaseDialog.ActionListener onActionListener) {
        hideDialog();
        SomfyDialog somfyDialog = new SomfyDialog(context , helper, unitItem, enabledInteractivePreview);
        somfyDialog.setActionListener(onActionListener);
        somfyDialog.setCloseOnAction(true);
        dialog = somfyDialog;
        dialog.show();
    }

    public void showIRDeviceDialog(Context context, UnitItem unitItem,
                                   BaseDialog.ActionListener onActionListener) {
        hideDialog();
        dialog = new IRDeviceDialog(context, helper, unitItem, onActionListener);
        dialog.show();
    }

    public void showIRDeviceDialog(Context context, UnitItem unitItem,
                                   boolean enabledInteractivePreview, boolean cuSupportPlayWithSwitchDuringRecord) {
        hideDialog();
        dialog = new IRDeviceDialog(context, helper, unitItem, enabledInteractivePreview, cuSupportPlayWithSwitchDuringRecord);
        dialog.show();
    }

    /**
     * The tracked ProgressDialog is built only from the handler. The one on screen comes from the
     * static showProgressDialog, which receives the names and durations.
     */
    public void showProgressBarDialog(ProgressDialog.StateHandler actionHandler, String title, String[] stateNames, int[] durations) {
        // The instance built on the next line is only recorded for hideDialog, so a later
        // hideDialog dismisses that instance and not necessarily the one on screen.
        hideDialog();
        dialog = new ProgressDialog(actionHandler);
        ProgressDialog.showProgressDialog(actionHandler, title, stateNames, durations);
    }
}
