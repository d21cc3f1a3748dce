/*
 * Binds the main screen's Home and Away buttons to the alarm system. Each button starts from the
 * alarm system's current activation. A tap arms the scenario with a delayed mode or disarms it,
 * and in edit mode the tap opens the scenario editor instead. After the mode is sent, the full
 * state is fetched again and the main activity refreshes. update repaints both buttons from the
 * alarm system.
 */
package com.norrizo.client.sensors;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.data.alarm.AlarmMode;
import com.norrizo.data.alarm.AlarmSystem;

public class SensorButtons {
    MainActivity activity;
    SenseButton home;
    SenseButton away;

    public SensorButtons(MainActivity activity,Button homeButton , Button awayButton) {
        AlarmSystem system = Globals.cuData.getAlarmSystem();

        this.activity = activity;
        // Icon indexes 67 and 68 are the same ones EditSelectedSensors uses for Home and Away.
        home = new SenseButton(this.activity, homeButton, 67, system.isHomeActivated(), AlarmSystem.State.HOME);
        away = new SenseButton(this.activity, awayButton, 68, system.isAwayActivated(), AlarmSystem.State.AWAY);

        home.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.isEditMode()){
                    home.onLongClick(v);
                }else {
                    // Away is turned off locally first so that both never show armed. The mode
                    // must be read from home.on before home.toggle flips it.
                    if (away.on) away.toggle();
                    changeAlarmMode(home.on ? AlarmMode.DISARMED : AlarmMode.DELAY_HOME);
                    home.toggle();
                }
            }
        });

        away.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.isEditMode()){
                    away.onLongClick(v);
                }else {
                    // Mirrors the home handler. For example, with home armed, a tap on away
                    // disarms home locally, sends DELAY_AWAY and shows away as armed.
                    if (home.on) home.toggle();
                    changeAlarmMode(away.on ? AlarmMode.DISARMED : AlarmMode.DELAY_AWAY);
                    away.toggle();
                }
            }
        });
    }

    /**
     * getAll is requested whatever setAlarmMode answers, and refreshHome runs whatever getAll
     * answers. The mode response is used only for the log line.
     */
    public void changeAlarmMode(AlarmMode alarmMode) {
        CuInterface.setAlarmMode(alarmMode,
                (cuResponse, hasError) -> {
                    Log.d("Response", String.valueOf(cuResponse));
                    CuInterface.getAll((cuResponse1, hasError1) -> {
                      activity.refreshHome();
                    });
                });
    }

    /**
     * Repaints with changeButton rather than toggle, so no toast is shown and nothing is sent.
     */
    public void update() {
        AlarmSystem system = Globals.cuData.getAlarmSystem();
        home.changeButton(system.isHomeActivated());
        away.changeButton(system.isAwayActivated());
    }
}
