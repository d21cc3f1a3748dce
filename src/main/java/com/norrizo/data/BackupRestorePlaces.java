package com.norrizo.data;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.menu.places.CentralUnitLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the stored places and the secured per-CU credentials (the "permissions") to one JSON
 * file on external storage, next to the CU backups. The credentials stay encrypted as stored.
 */
public class BackupRestorePlaces {
    private final static String backupLocation = "SBBK/";
    private final static String backupFileName = "places.json";

    /**
     * The file maps each preferences file name to its entries and replaces an earlier backup.
     * Returns false if anything fails; the failure is logged.
     */
    public boolean backupPlacesAndPermisions(Context context) {
        Map<String, Map<String, ?>> backup = new HashMap<String, Map<String, ?>>();
        backup.put(NorriZoApp.PREF_PLACES_STORAGE_NAME,
                context.getSharedPreferences(NorriZoApp.PREF_PLACES_STORAGE_NAME, Context.MODE_PRIVATE).getAll());
        backup.put(CentralUnitLocal.SECURED_STORAGE_ID,
                context.getSharedPreferences(CentralUnitLocal.SECURED_STORAGE_ID, Context.MODE_PRIVATE).getAll());
        String json = new Gson().toJson(backup);

        try {
            File dir = new File(Environment.getExternalStorageDirectory(), backupLocation);
            dir.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(new File(dir, backupFileName), false);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write(json);
            writer.close();
            return true;
        } catch (Exception e) {
            OrLogger.exception(e);
            return false;
        }
    }
}
