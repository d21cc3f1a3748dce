package com.norrizo.client.thermostat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

/**
 * Draws a thermostat's cell in a zone grid. Outside edit mode the cell shows the set-point and the
 * mode instead of the icon, on the on or off base. In edit mode it looks like any other unit: the
 * icon is shown and the grid draws the edit base and icon itself.
 */
public class ThermostatButton {

    /**
     * cellRoot is a cell inflated from unit_item_layout; its customContent area receives the
     * thermostat's own views the first time.
     */
    public void customizeButton(View cellRoot, UnitItem item, boolean editMode) {
        ViewGroup customContent = (ViewGroup) cellRoot.findViewById(R.id.customContent);
        ImageView iconImage = (ImageView) cellRoot.findViewById(R.id.unitItemIcon);

        if (editMode) {
            customContent.setVisibility(View.GONE);
            iconImage.setVisibility(View.VISIBLE);
            return;
        }

        if (customContent.findViewById(R.id.thermostatButtonTemperature) == null) {
            LayoutInflater.from(cellRoot.getContext()).inflate(R.layout.thermostat_button_content, customContent, true);
        }
        TextView temperatureText = (TextView) customContent.findViewById(R.id.thermostatButtonTemperature);
        ImageView modeImage = (ImageView) customContent.findViewById(R.id.thermostatButtonMode);
        ImageView baseImage = (ImageView) cellRoot.findViewById(R.id.unitItemValueImage);

        Thermostat thermostat = new Thermostat(item);
        if (thermostat.isTurnedOn()) {
            baseImage.setImageResource(R.drawable.switch_on);
            if (thermostat.getMode() == Thermostat.Mode.FAN) {
                // The fan has no set-point.
                temperatureText.setText(cellRoot.getContext().getString(R.string.fan));
            } else {
                temperatureText.setText(formatTemperature(thermostat.getTemperature()) + "°");
            }
            modeImage.setImageResource(getModeResource(thermostat.getMode()));
            modeImage.setVisibility(View.VISIBLE);
        } else {
            baseImage.setImageResource(R.drawable.switch_off);
            temperatureText.setText(cellRoot.getContext().getString(R.string.off));
            modeImage.setVisibility(View.GONE);
        }
        Globals.dynamicColor(baseImage);

        iconImage.setVisibility(View.GONE);
        customContent.setVisibility(View.VISIBLE);
    }

    /**
     * Whole degrees without a decimal part, half degrees with one: 22 and 22.5.
     */
    private String formatTemperature(double temperature) {
        if (temperature == Math.floor(temperature)) {
            return String.valueOf((int) temperature);
        }
        return String.valueOf(temperature);
    }

    private int getModeResource(Thermostat.Mode mode) {
        switch (mode) {
            case COOL:
                return R.drawable.coo_full;
            case FAN:
                return R.drawable.fan_full;
            default:
                return R.drawable.heat_full;
        }
    }
}
