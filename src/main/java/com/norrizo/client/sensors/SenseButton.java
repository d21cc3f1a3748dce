/*
 * Wraps one Button as the arm/disarm indicator for a single alarm scenario. Construction resolves
 * the on and off icons from the icon index, paints the initial state and makes a long press open
 * EditSensorActivity for the scenario. toggle flips the local state and repaints without
 * contacting the server, and SensorButtons calls it after sending a mode change.
 */
package com.norrizo.client.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.data.alarm.AlarmSystem;

public class SenseButton {
    Context ctx;
    AlarmSystem.State state;
    int idOff, idOn ;
    Button button;
    boolean on;

    public SenseButton(Context c, Button button, int iconIndex,boolean on,AlarmSystem.State state) {
        this.state = state;
        this.ctx = c;
        this.button = button;
        init(c, iconIndex);
        changeButton(on);
        if (button != null) {
            button.setOnLongClickListener(this::onLongClick);
        }
    }


    /**
     * Looks drawables up by name, e.g. index 67 gives icons_on_67 and icons_off_67. A missing name
     * yields id 0, which draws no icon.
     */
    public void init(Context ctx, int iconIndex) {
        Resources resources = ctx.getResources();
        final String PACKAGE_NAME = ctx.getPackageName();

        final String ICON_NAME_ON = "icons_on_";
        final String ICON_NAME_OFF = "icons_off_";
        idOn = resources.getIdentifier(ICON_NAME_ON + iconIndex, "drawable", PACKAGE_NAME);
        idOff = resources.getIdentifier(ICON_NAME_OFF + iconIndex, "drawable", PACKAGE_NAME);
    }

    /**
     * The toast describes the new state: a button that was on shows the disarmed text followed by
     * the button label.
     */
    public void toggle(){
        String s="";
        if(on){
            s+=ctx.getString(R.string.disarmed) + " ";
        }else{
            s+=ctx.getString(R.string.armed) + " ";
        }
        changeButton(!on);
        Toast.makeText(ctx,s+ button.getText(),Toast.LENGTH_SHORT).show();
    }

    public  boolean onLongClick(View v) {
        Intent intent = new Intent(ctx,EditSensorActivity.class);
        // HOME opens the editor for "Home", and any other state opens it for "Away".
        intent.putExtra("name",state== AlarmSystem.State.HOME ? "Home" :"Away");
        NorriZoApp.app.startActivityIntent(ctx,intent);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }


    /**
     * Within these classes only this method writes on, so the field and the drawn look stay in
     * step.
     */
    public void changeButton(boolean isOn){
        on =isOn;
        if (isOn){
            button.setBackgroundResource(R.drawable.blue_square);
            button.setTextColor(Color.WHITE);
            button.setCompoundDrawablesWithIntrinsicBounds(0, idOn ,0, 0);
        }else{
            button.setBackgroundResource(R.drawable.square_white);
            button.setTextColor(Color.BLACK);
            button.setCompoundDrawablesWithIntrinsicBounds(0, idOff ,0, 0);

        }
    }
}
