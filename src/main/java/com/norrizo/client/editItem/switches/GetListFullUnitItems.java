package com.norrizo.client.editItem.switches;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.FullUnitItem;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.cuInterface.protocol.ir.GetListResponse;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;

import java.util.Vector;

/**
 * Fetches the full data of some units from the CU. Every IR device received replaces the plain
 * item of the same unit in Globals.cuData, and in NorriZoApp.app.switchForAction when that is the
 * same unit, as an IRDevice holding its commands. The callback runs on the reply thread, also
 * after a failure, with whatever was received.
 */
public class GetListFullUnitItems {

    private Vector<UnitItemBase> mUnits;
    private OnTaskFinished mOnTaskFinished;

    public interface OnTaskFinished {
        void onFinished(Vector<FullUnitItem> items);
    }

    public GetListFullUnitItems(Vector<UnitItemBase> units, OnTaskFinished onTaskFinished) {
        this.mUnits = units;
        this.mOnTaskFinished = onTaskFinished;
    }

    public void run(final boolean showProgressDialog) {
        if (showProgressDialog) {
            Globals.showProgress(NorriZoApp.app.getCurrentActivity());
        }

        CuInterface.getListFullUnitItems(mUnits, new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                if (showProgressDialog) {
                    Globals.hideProgress();
                }

                Vector<FullUnitItem> fullUnitItems = new Vector<FullUnitItem>();
                if (!error && response instanceof GetListResponse) {
                    fullUnitItems = ((GetListResponse) response).units;
                    for (FullUnitItem fullUnitItem : fullUnitItems) {
                        updateGlobalItem(fullUnitItem);
                    }
                } else {
                    OrLogger.error("GetListFullUnitItems : request failed");
                }

                mOnTaskFinished.onFinished(fullUnitItems);
            }
        });
    }

    private void updateGlobalItem(FullUnitItem fullUnitItem) {
        if (fullUnitItem.type != EndUnitType.VIRTUAL_IR_DEVICE.getValue()) {
            return;
        }

        IRDevice irDevice = new IRDevice(fullUnitItem);
        Globals.updateUnitItem(irDevice);

        UnitItem switchForAction = NorriZoApp.app.switchForAction;
        if (switchForAction != null && switchForAction.unitId == irDevice.unitId && switchForAction.type == irDevice.type) {
            NorriZoApp.app.switchForAction = irDevice;
        }
    }
}
