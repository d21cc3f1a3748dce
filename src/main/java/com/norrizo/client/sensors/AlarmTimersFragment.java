/*
 * Alarm-system timers screen: reuses the item timers editor with its unit item set to the alarm
 * system's unit item.
 */
package com.norrizo.client.sensors;

import com.norrizo.client.Globals;
import com.norrizo.client.editItem.timers.EditItemTimersFragment;

public class AlarmTimersFragment extends EditItemTimersFragment {
    public static AlarmTimersFragment newInstance() {
        AlarmTimersFragment f = new AlarmTimersFragment();
        f.mUnitItem = Globals.cuData.getAlarmSystem().getUnitItem();
        return f;
    }
}
