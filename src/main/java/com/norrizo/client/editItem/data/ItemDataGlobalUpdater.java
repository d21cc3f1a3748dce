/*
 * Loads the extra data that an item's editor needs, then reports completion through one callback.
 * load picks a path by item kind. An IR device requests its own full data with a progress dialog.
 * A scenario requests the full data of each virtual IR device among its controlled items. Any
 * other item finishes at once. Requests run through GetListFullUnitItems, and the returned list is
 * not used here. After a scenario request, IR devices whose command list is empty are dropped from
 * the scenario. Every path except the null-item one calls the callback, so it must not be null.
 */
package com.norrizo.client.editItem.data;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.protocol.FullUnitItem;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.editItem.switches.GetListFullUnitItems;
import com.norrizo.data.ControlledItemOperation;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

import java.util.Iterator;
import java.util.Vector;

public class ItemDataGlobalUpdater {

    private OnFinishLoadCallback onFinishLoadCallback;
    private UnitItem mUnitItem;

    public ItemDataGlobalUpdater(final UnitItem unitItem, OnFinishLoadCallback onFinishLoadCallback) {
        this.mUnitItem = unitItem;
        this.onFinishLoadCallback = onFinishLoadCallback;
    }

    public void load() {
        // A null item only logs and returns, so onFinishLoad is never called and the caller keeps
        // waiting.
        if (mUnitItem == null) {
            OrLogger.error("ItemDataGlobalUpdater: Null mUnitItem!");
            return;
        }

        if (mUnitItem.isIRDevice()) {
            requestIRDevice(true);
        } else if (mUnitItem.isScenario()) {
            requestScenarioIRDevices();
        } else {
            OrLogger.debug("GetListFullUnitItems : No Load Needed!");
            onFinishLoadCallback.onFinishLoad();
        }

    }

    /**
     * load passes true here, so a direct IR device load shows a progress dialog, while the
     * scenario path runs without one.
     */
    public void requestIRDevice(boolean showProgressDialog) {
        // Request the full data of this IR device
        final Vector<UnitItemBase> unitItemBases = new Vector<UnitItemBase>();
        unitItemBases.add(new UnitItemBase(mUnitItem.unitId, mUnitItem.type));

        new GetListFullUnitItems(unitItemBases, new GetListFullUnitItems.OnTaskFinished() {
            @Override
            public void onFinished(Vector<FullUnitItem> fullUnitItems) {
                OrLogger.debug("GetListFullUnitItems : Finished!");
                // The fetched fullUnitItems are ignored here; the callback only signals that the
                // request finished.
                onFinishLoadCallback.onFinishLoad();
            }
        }).run(showProgressDialog);

    }

    /**
     * Only controlled items typed VIRTUAL_IR_DEVICE are requested. For example, a scenario driving
     * two lights and one IR device sends a one-element request. With no IR devices, the callback
     * fires immediately.
     */
    public void requestScenarioIRDevices() {
        final Vector<UnitItemBase> unitItemBases = new Vector<UnitItemBase>();
        for (ControlledItemOperation controlledItemOperation : mUnitItem.controlledItems) {
            if (EndUnitType.VIRTUAL_IR_DEVICE.getValue() == controlledItemOperation.type) {
                unitItemBases.add(new UnitItemBase(controlledItemOperation.unitId,controlledItemOperation.type));
            }
        }
        // Request the full data of the IR devices controlled by the scenario
        if (unitItemBases.size()>0) {

            new GetListFullUnitItems(unitItemBases, new GetListFullUnitItems.OnTaskFinished() {
                @Override
                public void onFinished(Vector<FullUnitItem> fullUnitItems) {
                    OrLogger.debug("GetListFullUnitItems : Finished!");
                    // Remove the empty controlledItems from Scenarios
                    removeEmptyControlledItemFromScenario();
                    // Pruning runs before onFinishLoad, so the listener sees the scenario already
                    // stripped of IR devices that have no commands.
                    onFinishLoadCallback.onFinishLoad();
                }
            }).run(false);
        } else {
            OrLogger.debug("GetListFullUnitItems : No ir Devices!");
            // It means there is no ir Devices signaled in the scenario
            onFinishLoadCallback.onFinishLoad();
        }
    }

    /**
     * Each virtual IR device is looked up by unit id and type through Globals.getUnitItem, and the
     * lookup is cast to IRDevice. The iterator's own remove is used so that deleting while walking
     * the list does not throw ConcurrentModificationException.
     */
    private void removeEmptyControlledItemFromScenario(){
        // Only virtual IR devices are checked
        Iterator<ControlledItemOperation> iterator = mUnitItem.controlledItems.iterator();
        while (iterator.hasNext()) {
            ControlledItemOperation controlledItemOperation = iterator.next();
            if (EndUnitType.VIRTUAL_IR_DEVICE.getValue() == controlledItemOperation.type) {
                IRDevice irDevice = (IRDevice)Globals.getUnitItem(controlledItemOperation.unitId, controlledItemOperation.type);
                if (irDevice.irCmds.isEmpty()){
                    OrLogger.debug("Empty Item : "+irDevice.name);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A single completion signal with no arguments; the loaded data is read elsewhere, not passed
     * through here.
     */
    public interface OnFinishLoadCallback {
        void onFinishLoad();
    }

}
