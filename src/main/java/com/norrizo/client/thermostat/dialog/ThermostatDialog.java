/*
 * A full-screen dialog for viewing and changing one thermostat's set temperature, mode and fan
 * power, and for switching it on or off. show() calls init, which first draws the current state
 * through updateView and then attaches the click, arc and close listeners. Each listener that
 * changes the Thermostat then calls saveItem, which persists the unit item only when performAction
 * is true, and redraws either the whole view or just the temperature labels. The three pages
 * (temperature, mode, fan) share one layout, and displayType decides which of them is visible and
 * which control-bar icon is drawn as selected. When the dialog is dismissed, the action listener
 * receives the thermostat's unit item.
 */
package com.norrizo.client.thermostat.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.norrizo.client.R;
import com.norrizo.client.dialogs.BaseDialog;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.unitItem.UnitItemService;
import com.norrizo.data.UnitItem;
import com.norrizo.utils.DelayedAction;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialog holds the Thermostat for its whole life and reads and writes all state through it;
 * unitItem is only used for the header labels and getState.
 */
public class ThermostatDialog extends BaseDialog {
    /**
     * When false, changes only alter the in-memory Thermostat and UnitItemService.updateUnitItem
     * is never called.
     */
    private final boolean performAction;
    private DialogHelper dialogHelper;
    private UnitItem unitItem;

    /**
     * Selects which of the three pages is visible; the dialog opens on TEMP.
     */
    public static enum DisplayType {TEMP, MODE, FAN}

    private DisplayType displayType = DisplayType.TEMP;
    /**
     * The four icon maps give the control-bar icons for the current mode and fan, in unselected
     * and selected form. Every Mode and FanPower the thermostat can report needs an entry, because
     * each Integer is unboxed when it is passed to setBackgroundResource.
     */
    private Map<Thermostat.Mode, Integer> modeUnselectedResourceMap = new HashMap<>();
    private Map<Thermostat.Mode, Integer> modeSelectedResourceMap = new HashMap<>();
    private Map<Thermostat.FanPower, Integer> fanPowerUnselectedResourceMap = new HashMap<>();
    private Map<Thermostat.FanPower, Integer> fanPowerSelectedResourceMap = new HashMap<>();
    /**
     * Background of the display container, chosen by the current mode on every updateView.
     */
    private Map<Thermostat.Mode, Integer> displayBgResourceMap = new HashMap<>();

    private TextView setTemp;
    private TextView halfDegree;
    /**
     * When false, both room-temperature labels stay GONE in every mode.
     */
    private boolean showRoomTemperature = true;
    private ArcSeekBar arcSeekBar;

    private final Thermostat thermostat;
    private Context context;
    /**
     * The arc progress last set by code rather than by the user; the progress listener ignores a
     * callback carrying this value.
     */
    private int lastProgress = 0;

    /**
     * Alpha given to the mode and fan buttons that are not the current choice; the current one is
     * drawn at 1.
     */
    private float BUTTON_OPACITY = 0.4f;
    /**
     * When true, turning the thermostat off also hides the dialog. Turning it on never does.
     */
    private boolean closeOnTurnOff = true;

    public ThermostatDialog(Context context, DialogHelper dialogHelper, Thermostat thermostat,
                            boolean performAction, BaseDialog.ActionListener actionListener) {
        super(context, R.style.thermostatDialog);
        this.performAction = performAction;
        this.actionListener = actionListener;
        this.modeUnselectedResourceMap.put(Thermostat.Mode.COOL, R.drawable.cool_outline_1);
        this.modeUnselectedResourceMap.put(Thermostat.Mode.HEAT, R.drawable.heat_outline_1);
        this.modeUnselectedResourceMap.put(Thermostat.Mode.FAN, R.drawable.fan_outline_1);

        this.modeSelectedResourceMap.put(Thermostat.Mode.COOL, R.drawable.coo_full);
        this.modeSelectedResourceMap.put(Thermostat.Mode.HEAT, R.drawable.heat_full);
        this.modeSelectedResourceMap.put(Thermostat.Mode.FAN, R.drawable.fan_full);

        this.fanPowerUnselectedResourceMap.put(Thermostat.FanPower.AUTO, R.drawable.fan_auto);
        this.fanPowerUnselectedResourceMap.put(Thermostat.FanPower.LOW, R.drawable.fan_low);
        this.fanPowerUnselectedResourceMap.put(Thermostat.FanPower.MED, R.drawable.fan_med);
        this.fanPowerUnselectedResourceMap.put(Thermostat.FanPower.HIGH, R.drawable.fan_high);

        this.fanPowerSelectedResourceMap.put(Thermostat.FanPower.AUTO, R.drawable.fan_auto_pressed);
        this.fanPowerSelectedResourceMap.put(Thermostat.FanPower.LOW, R.drawable.fan_low_pressed);
        this.fanPowerSelectedResourceMap.put(Thermostat.FanPower.MED, R.drawable.fan_med_pressed);
        this.fanPowerSelectedResourceMap.put(Thermostat.FanPower.HIGH, R.drawable.fan_high_pressed);

        this.displayBgResourceMap.put(Thermostat.Mode.COOL, R.drawable.cool_bg);
        this.displayBgResourceMap.put(Thermostat.Mode.HEAT, R.drawable.heat_bg);
        this.displayBgResourceMap.put(Thermostat.Mode.FAN, R.drawable.fan_bg);


        this.thermostat = thermostat;
        this.dialogHelper = dialogHelper;
        this.unitItem = thermostat.getUnitItem();

        // The layout must be set here, before any findViewById call in init.
        setContentView(R.layout.dialog_thermostat_new);
        // The window fills the screen, and the dialog background is replaced with a transparent
        // one.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.dialogHelper = dialogHelper;
        this.context = context;
        // Runs however the dialog is closed, so the listener always gets the unit item as last
        // modified. A null listener is skipped.
        this.setOnDismissListener(dialogInterface -> {
            if (actionListener != null) {
                actionListener.onAction(thermostat.getUnitItem());
            }
        });

        // This runs in the constructor, so the first render in show() reads the thermostat after
        // this call.
        thermostat.setToEnableMode();
    }

    @Override
    public void show() {
        // Views are filled and listeners attached before the dialog becomes visible.
        init();
        super.show();
    }

    /**
     * Returns this so it can be chained before show().
     */
    public ThermostatDialog setShowRoomTemperature(boolean show) {
        this.showRoomTemperature = show;

        return this;
    }

    public void setCloseOnTurnOff(boolean closeOnTurnOff) {
        this.closeOnTurnOff = closeOnTurnOff;
    }

    /**
     * First resets all three bar icons to their unselected form, then swaps in the selected
     * drawable for displayType only. For example, with mode HEAT, fan LOW and displayType MODE,
     * the bar shows temp_outline, heat_full and fan_low.
     */
    private void updateControlButtons() {
        ImageView tempBarImageView = (ImageView) findViewById(R.id.tempBarIcon);
        ImageView modeBarImageView = (ImageView) findViewById(R.id.modeBarIcon);
        ImageView fanBarImageView = (ImageView) findViewById(R.id.fanBarIcon);
        tempBarImageView.setBackgroundResource(R.drawable.temp_outline);
        modeBarImageView.setBackgroundResource(modeUnselectedResourceMap.get(thermostat.getMode()));
        fanBarImageView.setBackgroundResource(fanPowerUnselectedResourceMap.get(thermostat.getFan()));

        if (displayType == DisplayType.TEMP) {
            tempBarImageView.setBackgroundResource(R.drawable.temp_full);
        } else if (displayType == DisplayType.MODE) {
            modeBarImageView.setBackgroundResource(modeSelectedResourceMap.get(thermostat.getMode()));
        } else {
            fanBarImageView.setBackgroundResource(fanPowerSelectedResourceMap.get(thermostat
                .getFan()));
        }
    }

    /**
     * Tapping the button for the page already shown does nothing. Any other page becomes current
     * and is redrawn with a fade.
     */
    void registerControlButtonInteractiveButtons(View v, final DisplayType type) {
        v.setOnClickListener(view -> {
            if (displayType == type) {
                return;
            }

            displayType = type;

            updateView(true);
        });
    }

    private void buildTemperatureDisplay(boolean transition) {
        View dialog = findViewById(R.id.dialog_temp_display);
        dialog.setVisibility(View.VISIBLE);
        TextView tempUnits = (TextView) findViewById(R.id.tempUnits);

        // In FAN mode the room temperature uses its own label, because the set-temperature
        // controls are hidden there.
        TextView roomTemp = (TextView) (thermostat.getMode() == Thermostat.Mode.FAN ?
            findViewById(R.id.roomTempFanMode) : findViewById(R.id.roomTemp));
        if (showRoomTemperature) {
            // The room temperature is truncated, not rounded, then shown in bold after the room
            // string. For example, 22.8 is shown as 22.
            roomTemp.setText(Html.fromHtml(context.getString(R.string.room) + " <b>" + (int) thermostat
                .getRoomTemperature() + "&#730;</b>"));
        } else {
            roomTemp.setVisibility(View.GONE);
        }

        tempUnits.setText(thermostat.isCelsius() ? "℃" : "℉");
        // INVISIBLE rather than GONE keeps the hidden controls' layout space, so switching modes
        // does not move the other views.
        final int tempVisibility = thermostat.getMode() == Thermostat.Mode.FAN ? View.INVISIBLE :
            View.VISIBLE;
        final int roomTempVisibility = thermostat.getMode() == Thermostat.Mode.FAN ? View.VISIBLE
            : View.INVISIBLE;

        findViewById(R.id.tempArc).setVisibility(tempVisibility);
        findViewById(R.id.decTemp).setVisibility(tempVisibility);
        findViewById(R.id.incrTemp).setVisibility(tempVisibility);
        findViewById(R.id.setTemp).setVisibility(tempVisibility);
        findViewById(R.id.tempUnits).setVisibility(tempVisibility);
        findViewById(R.id.halfDegree).setVisibility(tempVisibility);
        // A room temperature turned off stays GONE in both modes.
        findViewById(R.id.roomTemp).setVisibility(showRoomTemperature ? tempVisibility : View.GONE);
        findViewById(R.id.roomTempFanMode).setVisibility(showRoomTemperature ? roomTempVisibility : View.GONE);

        updateTemperature();

        // A 500 ms fade-in runs only when the page is entered through a page or mode/fan change,
        // not on in-place redraws.
        if (transition) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            set.addAnimation(animation);

            findViewById(R.id.dialog_temp_display).setAnimation(set);
        }

    }

    /**
     * Draws the set temperature and moves the arc to match. It returns at once in FAN mode,
     * leaving those views as they were, since they are invisible there.
     */
    private void updateTemperature() {
        if (thermostat.getMode() == Thermostat.Mode.FAN) {
            return;
        }

        setTemp = (TextView) findViewById(R.id.setTemp);
        double temperature = thermostat.getTemperature();
        int temp = (int) temperature;
        setTemp.setText(temp + "");

        // In Celsius, a fractional half degree is shown by a separate label
        halfDegree = (TextView) findViewById(R.id.halfDegree);
        halfDegree.setVisibility(View.GONE);
        // The label is shown in Celsius when the fractional part is at least one half. For 21.5,
        // temp is 21 and (int)(22.0) is 22, so it shows; for 21.3, both sides are 21, so it stays
        // hidden.
        if (thermostat.isCelsius() &&
            (temp != (int) (temperature + 0.5))) {
            halfDegree.setVisibility(View.VISIBLE);
        }

        arcSeekBar = (ArcSeekBar) findViewById(R.id.tempArc);
        int tempPercentage = (int) thermostat.getTemperatureAsPercentage();
        // lastProgress is stored before setProgress. Any listener callback caused by this call
        // then sees an equal value and returns, so a code-driven move does not set the temperature
        // again or schedule a save.
        if (tempPercentage != arcSeekBar.getProgress()) {
            lastProgress = (int) thermostat.getTemperatureAsPercentage();
            arcSeekBar.setProgress(lastProgress);
        }
    }

    /**
     * Highlights the current mode at full alpha and removes, with GONE, the buttons for modes the
     * thermostat reports as not enabled.
     */
    private void buildModeDisplay(boolean transition) {
        View dialog = findViewById(R.id.dialog_mode_display);
        dialog.setVisibility(View.VISIBLE);

        findViewById(R.id.cool_button).setAlpha((thermostat.getMode() == Thermostat.Mode.COOL)
            ? 1f : BUTTON_OPACITY);
        findViewById(R.id.heat_button).setAlpha((thermostat.getMode() == Thermostat.Mode.HEAT)
            ? 1f : BUTTON_OPACITY);
        findViewById(R.id.fanButton).setAlpha((thermostat.getMode() == Thermostat.Mode.FAN) ? 1f :
            BUTTON_OPACITY);
        findViewById(R.id.cool_button).setVisibility(thermostat.isEnableCool() ? View.VISIBLE :
            View.GONE);
        findViewById(R.id.heat_button).setVisibility(thermostat.isEnableHeat() ? View.VISIBLE :
            View.GONE);
        findViewById(R.id.fanButton).setVisibility(thermostat.isEnableFan() ? View.VISIBLE :
            View.GONE);

        if (transition) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            set.addAnimation(animation);

            findViewById(R.id.dialog_mode_display).setAnimation(set);
        }
    }

    /**
     * Highlights the current fan power at full alpha. Unlike the mode page, all four buttons stay
     * visible.
     */
    private void buildFanDisplay(boolean transition) {
        View dialog = findViewById(R.id.dialog_fan_display);
        dialog.setVisibility(View.VISIBLE);

        findViewById(R.id.autoFanButton).setAlpha((thermostat.getFan() == Thermostat.FanPower
            .AUTO) ?
            1f : BUTTON_OPACITY);
        findViewById(R.id.lowFanButton).setAlpha((thermostat.getFan() == Thermostat.FanPower.LOW) ? 1f :
            BUTTON_OPACITY);
        findViewById(R.id.medFanButton).setAlpha((thermostat.getFan() == Thermostat.FanPower.MED) ? 1f :
            BUTTON_OPACITY);
        findViewById(R.id.highFanButton).setAlpha((thermostat.getFan() == Thermostat.FanPower
            .HIGH) ? 1f :
            BUTTON_OPACITY);

        if (transition) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            set.addAnimation(animation);

            findViewById(R.id.dialog_fan_display).setAnimation(set);
        }
    }

    /**
     * Selecting the fan power already set is ignored. Otherwise the fan page is redrawn at once so
     * the new button lights up, and 500 ms later a full updateView with a fade refreshes the bar
     * icons. That delayed step also forces the fan page, even if the user switched pages in
     * between.
     */
    private void registerFanButton(View v, final Thermostat.FanPower fanPower) {
        v.setOnClickListener(view -> {
            if (thermostat.getFan() == fanPower) {
                return;
            }
            thermostat.setFan(fanPower);
            saveItem();

            buildFanDisplay(false);
            // A Handler created without a Looper binds to the current thread's; click listeners
            // run on the main thread, so the delayed redraw runs there too.
            new Handler().postDelayed(() -> {
                displayType = DisplayType.FAN;
                updateView(true);
            }, 500);
        });
    }

    private void saveItem() {
        if (performAction) {
            UnitItemService.updateUnitItem(thermostat.getUnitItem());
        }
    }

    /**
     * Works like registerFanButton. The delayed full redraw is what changes the display background
     * and the bar's mode icon to the new mode.
     */
    private void registerModeButton(View v, final Thermostat.Mode mode) {
        v.setOnClickListener(view -> {
            if (thermostat.getMode() == mode) {
                return;
            }
            thermostat.setMode(mode);
            saveItem();

            buildModeDisplay(false);
            new Handler().postDelayed(() -> {
                displayType = DisplayType.MODE;
                updateView(true);
            }, 500);
        });
    }

    /**
     * Redraws everything that depends on state: header, on/off button, bar icons and background.
     * It hides all three pages before building the current one, so exactly one page is visible
     * afterwards.
     */
    private void updateView(boolean transition) {
        ((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
        ((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);

        TextView turnOffButtonTextView = (TextView) findViewById(R.id.turnOffButtonText);
        ImageView turnOffCover = (ImageView) findViewById(R.id.turnOffCover);

        // While the thermostat is off, turnOffCover is made visible; while it is on, the cover is
        // GONE.
        if (thermostat.isTurnedOn()) {
            turnOffButtonTextView.setTextColor(context.getResources().getColor(R.color.redorange));
            turnOffButtonTextView.setText(context.getString(R.string.turn_off1));
            turnOffButtonTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off, 0, 0, 0);
            turnOffCover.setVisibility(View.GONE);
        } else {
            turnOffButtonTextView.setTextColor(context.getResources().getColor(R.color.fern));
            turnOffButtonTextView.setText(context.getString(R.string.turn_on));
            turnOffButtonTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on, 0, 0, 0);
            turnOffCover.setVisibility(View.VISIBLE);
        }

        updateControlButtons();

        findViewById(R.id.dialog_fan_display).setVisibility(View.GONE);
        findViewById(R.id.dialog_temp_display).setVisibility(View.GONE);
        findViewById(R.id.dialog_mode_display).setVisibility(View.GONE);
        findViewById(R.id.displayContainer).setBackgroundResource(displayBgResourceMap
            .get(thermostat.getMode()));

        if (displayType == DisplayType.TEMP) {
            buildTemperatureDisplay(transition);
        } else if (displayType == DisplayType.MODE) {
            buildModeDisplay(transition);
        } else if (displayType == DisplayType.FAN) {
            buildFanDisplay(transition);
        }

    }

    /**
     * Must run after the layout is set. It re-reads the cached views so the listeners below find
     * them even before any page has been built.
     */
    private void setupInteractiveEvents() {
        setTemp = (TextView) findViewById(R.id.setTemp);
        halfDegree = (TextView) findViewById(R.id.halfDegree);
        arcSeekBar = (ArcSeekBar) findViewById(R.id.tempArc);

        registerControlButtonInteractiveButtons(findViewById(R.id.tempBarButton), DisplayType
            .TEMP);
        registerControlButtonInteractiveButtons(findViewById(R.id.modeBarButton), DisplayType
            .MODE);
        registerControlButtonInteractiveButtons(findViewById(R.id.fanBarButton), DisplayType.FAN);
        registerFanButton(findViewById(R.id.autoFanButton), Thermostat.FanPower.AUTO);
        registerFanButton(findViewById(R.id.lowFanButton), Thermostat.FanPower.LOW);
        registerFanButton(findViewById(R.id.medFanButton), Thermostat.FanPower.MED);
        registerFanButton(findViewById(R.id.highFanButton), Thermostat.FanPower.HIGH);

        registerModeButton(findViewById(R.id.cool_button), Thermostat.Mode.COOL);
        registerModeButton(findViewById(R.id.heat_button), Thermostat.Mode.HEAT);
        registerModeButton(findViewById(R.id.fanButton), Thermostat.Mode.FAN);

        findViewById(R.id.incrTemp).setOnClickListener(view -> {
            thermostat.increaseTemperature();
            saveItem();
            updateTemperature();
        });

        findViewById(R.id.decTemp).setOnClickListener(view -> {
            thermostat.decreaseTemperature();
            saveItem();
            updateTemperature();
        });

        // Toggles power, saves, and redraws without a fade. The dialog closes only when
        // closeOnTurnOff is set and the new state is off.
        findViewById(R.id.turnOffButton).setOnClickListener(view -> {
            thermostat.setTurnedOn(!thermostat.isTurnedOn());
            saveItem();
            updateView(false);

            if (closeOnTurnOff && !thermostat.isTurnedOn()) {
                dialogHelper.hideDialog();
            }
        });

        final ArcSeekBar bar = (ArcSeekBar) findViewById(R.id.tempArc);
        // Arc changes update the thermostat and labels at once, but saving goes through this
        // action. Its task, given a 500 ms delay, stops the action and then calls saveItem.
        final DelayedAction action = new DelayedAction();
        action.init(() -> {
            action.stop();
            saveItem();
        }, 500);

        // User drags set the temperature from the arc percentage and call updateTemperature, which
        // may store a new lastProgress. Values equal to lastProgress come from code and are
        // skipped.
        bar.setOnProgressChangedListener((progress) -> {
            if (progress == lastProgress) {
                return;
            }

            thermostat.setTemperatureFromPercentage(progress);
            updateTemperature();
            action.start();

        });

        // Stops any pending arc save and saves right away, so the last arc value is kept before
        // the dialog is hidden.
        findViewById(R.id.close).setOnClickListener(view -> {
            action.stop();
            saveItem();
            dialogHelper.hideDialog();
        });
    }

    private void init() {
        // The view is drawn before listeners are attached. Each show() repeats both steps,
        // replacing the earlier listeners.
        updateView(true);
        setupInteractiveEvents();
    }

    /**
     * Reads the value of the unit item captured from the thermostat in the constructor.
     */
    public int getState() {
        return unitItem.value;
    }
}
