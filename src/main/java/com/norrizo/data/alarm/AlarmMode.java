/*
 * Five alarm modes: disarmed, or armed or delayed for home or away.
 */
package com.norrizo.data.alarm;

import com.norrizo.data.GsonSerializable;

public enum AlarmMode implements GsonSerializable {
    DISARMED, ARMED_HOME, DELAY_HOME, ARMED_AWAY, DELAY_AWAY;
}
