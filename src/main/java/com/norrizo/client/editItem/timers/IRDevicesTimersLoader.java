package com.norrizo.client.editItem.timers;

import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.protocol.FullUnitItem;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.editItem.switches.GetListFullUnitItems;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.UnitItem;

import java.util.Vector;

/**
 * Loads the IR commands of the IR devices some timers belong to, so the timers can show the
 * command they send. Each such timer then points at the loaded IRDevice. onLoad may run on the
 * reply thread; with no IR timer it runs at once.
 */
public class IRDevicesTimersLoader {

    private Vector<TimerListItem> mTimers;

    public interface OnLoadListener {
        void onLoad();
    }

    public IRDevicesTimersLoader(Vector<TimerListItem> timers) {
        this.mTimers = timers;
    }

    public void load(final OnLoadListener onLoadListener) {
        final Vector<UnitItemBase> irDevices = new Vector<UnitItemBase>();
        for (TimerListItem timer : mTimers) {
            UnitItem unitItem = timer.unitItem;
            if (unitItem == null || !unitItem.isIRDevice() || contains(irDevices, unitItem)) {
                continue;
            }
            irDevices.add(new UnitItemBase(unitItem.unitId, unitItem.type));
        }

        if (irDevices.isEmpty()) {
            onLoadListener.onLoad();
            return;
        }

        new GetListFullUnitItems(irDevices, new GetListFullUnitItems.OnTaskFinished() {
            @Override
            public void onFinished(Vector<FullUnitItem> items) {
                for (TimerListItem timer : mTimers) {
                    if (timer.unitItem != null && timer.unitItem.isIRDevice()) {
                        UnitItem loaded = Globals.getUnitItem(timer.unitItem.unitId, timer.unitItem.type);
                        if (loaded != null) {
                            timer.unitItem = loaded;
                        }
                    }
                }
                onLoadListener.onLoad();
            }
        }).run(false);
    }

    private static boolean contains(Vector<UnitItemBase> units, UnitItem unitItem) {
        for (UnitItemBase unit : units) {
            if (unit.unitId == unitItem.unitId && unit.type == unitItem.type) {
                return true;
            }
        }
        return false;
    }
}
