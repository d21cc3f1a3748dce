package com.norrizo.client.cuInterface.connection;

import android.os.AsyncTask;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrStringUtils;
import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.network.NetworkListenerInterface;
import com.norrizo.client.splash.FindCuListener;
import com.norrizo.data.CuData;

/**
 * Searches the Wi-Fi network for central units. Each unit found is reported from the search
 * thread, with CUIP set to the address it answered from; the end of the search is reported on the
 * main thread.
 */
public class FindCentralUnitsTask extends AsyncTask<Void, Void, Void> implements NetworkListenerInterface {

    private final FindCuListener listener;

    public FindCentralUnitsTask(FindCuListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The broadcast blocks until the search has ended.
        CuInterface.find(this);
        return null;
    }

    /**
     * A unit's FIND reply carries the CUVersion field (a new unit may have no name yet); anything
     * else on the port is skipped, and so is a reply without a MAC, which tells units apart.
     */
    @Override
    public void onReceive(String ip, String data) {
        if (data == null) {
            return;
        }
        if (!data.contains(Globals.CU_VERSION_FIELD_NAME)) {
            OrLogger.debug("[Find] Not a unit's reply from " + ip);
            return;
        }

        try {
            CuData found = Globals.gson.fromJson(data, CuData.class);
            if (found == null || OrStringUtils.isNullOrEmpty(found.mac)) {
                return;
            }
            found.CUIP = ip;
            listener.onCuFound(found);
        } catch (Exception e) {
            OrLogger.exception(e);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onFindEnded();
    }
}
