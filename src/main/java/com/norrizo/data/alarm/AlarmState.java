/*
 * Three alarm output states: off, silent alarm or audible alarm.
 */
package com.norrizo.data.alarm;

import com.norrizo.data.GsonSerializable;

public enum AlarmState implements GsonSerializable {
    OFF, SILENT_ALARM, AUDIBLE_ALARM
}
