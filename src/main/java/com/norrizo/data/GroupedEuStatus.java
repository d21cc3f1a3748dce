package com.norrizo.data;

import java.util.Locale;
import java.util.Vector;

/**
 * The channels of one end unit, grouped by unitId. Zone, signal and current belong to the
 * module, so they are read from the first channel added.
 */
public class GroupedEuStatus {
    public String zoneName;
    public Vector<SingleEuStatus> units = new Vector<SingleEuStatus>();

    public GroupedEuStatus(SingleEuStatus singleEuStatus) {
        zoneName = singleEuStatus.zoneName;
        units.add(singleEuStatus);
    }

    public void addSingleEuStatus(SingleEuStatus singleEuStatus) {
        units.add(singleEuStatus);
    }

    /**
     * True when any channel is faulty.
     */
    public boolean isFaulty() {
        for (SingleEuStatus unit : units) {
            if (unit.isFaulty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The module's load in amperes, e.g. 1250 mA gives "1.25A".
     */
    public String getCurrentString() {
        return String.format(Locale.US, "%.2fA", units.get(0).current / 1000.0);
    }

    public int getSignalQuality() {
        return units.get(0).rssiEu;
    }
}
