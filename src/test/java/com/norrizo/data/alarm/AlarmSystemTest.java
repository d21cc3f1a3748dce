/*
 * Checks AlarmSystem's mode queries and its sensor lookups over its scenario lists. The system
 * helper builds a system in a given mode with one sensor in each of the home, away and audible
 * lists. The unit helper makes a UnitItemBase with only an id and a type. The tests read which
 * modes count as activated, which sensors a mode arms, and how a scenario or a scenario name is
 * searched.
 */
package com.norrizo.data.alarm;

import static org.junit.Assert.*;

import com.norrizo.client.cuInterface.protocol.UnitItemBase;

import org.junit.Test;

public class AlarmSystemTest {
    static UnitItemBase unit(int unitId, int type) {
        UnitItemBase u = new UnitItemBase();
        u.unitId = unitId;
        u.type = type;
        return u;
    }

    /** Home holds door 13/60, away holds motion 14/61, audible holds smoke 15/59. */
    static AlarmSystem system(AlarmMode mode) {
        AlarmSystem s = new AlarmSystem();
        s.mode = mode;
        s.home.add(unit(13, 60));
        s.away.add(unit(14, 61));
        s.audible.add(unit(15, 59));
        return s;
    }

    @Test
    public void aPendingDelayCountsAsActivatedButArmsNoSensorYet() {
        // A DELAY_ mode already counts as activated for its side, but isSensorActive stays false
        // until the matching ARMED_ mode.
        assertTrue(system(AlarmMode.DELAY_HOME).isHomeActivated());
        assertFalse(system(AlarmMode.DELAY_HOME).isAwayActivated());
        assertTrue(system(AlarmMode.ARMED_AWAY).isAwayActivated());
        assertFalse(system(AlarmMode.DISARMED).isHomeActivated() || system(AlarmMode.DISARMED).isAwayActivated());

        assertFalse(system(AlarmMode.DELAY_AWAY).isSensorActive(14, 61));
        assertTrue(system(AlarmMode.ARMED_AWAY).isSensorActive(14, 61));
        // ARMED_AWAY arms only the away list, so the home door 13/60 is not active then.
        assertFalse(system(AlarmMode.ARMED_AWAY).isSensorActive(13, 60));
        assertTrue(system(AlarmMode.ARMED_HOME).isSensorActive(13, 60));
        // An audible sensor watches in every mode.
        assertTrue(system(AlarmMode.DISARMED).isSensorActive(15, 59));
    }

    @Test
    public void aScenarioHoldsASensorByIdAndType() {
        AlarmSystem s = system(AlarmMode.DISARMED);
        // Both id and type must match: id 13 with type 61 is not in the home list.
        assertTrue(s.doesScenarioContainsSensor(AlarmSystem.AlarmScenarioType.AT_HOME, 13, 60));
        assertFalse(s.doesScenarioContainsSensor(AlarmSystem.AlarmScenarioType.AT_HOME, 13, 61));
        assertFalse(s.doesScenarioContainsSensor(AlarmSystem.AlarmScenarioType.AWAY, 13, 60));
        assertTrue(s.doesScenarioContainsSensor(AlarmSystem.AlarmScenarioType.AUDIBLE, 15, 59));
        // The silent scenario was given no sensor, so it finds none.
        assertFalse(s.doesScenarioContainsSensor(AlarmSystem.AlarmScenarioType.SILENT, 15, 59));

        // By name, as the sensors tab and the scenario editor ask: "Home", else the away list.
        assertTrue(s.doesContain(13, "Home"));
        // Only the id is passed here, with no type.
        assertFalse(s.doesContain(14, "Home"));
        assertTrue(s.doesContain(14, "Away"));
        assertFalse(s.doesContain(13, "Away"));
    }
}
