/*
 * Requests at startup the permissions in permissionsList that are not yet granted, and reads the
 * answer when it comes back. checkPermissions starts the request; Android then calls the
 * activity's onRequestPermissionsResult, whose arguments go to handlePermissionsResults.
 */
package com.norrizo.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.vallerix.logger.OrLogger;

import java.util.ArrayList;

public class PermissionsManager {
    /**
     * Request code that handlePermissionsResults matches to know the answer belongs to this
     * request.
     */
    public static final int STARTUP_PERMISSIONS_REQUEST_ID = 1234;
    static final String[] permissionsList = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Returns true only when a request was started; false means every permission was already
     * granted or the check threw.
     */
    public static boolean checkPermissions(Activity activity) {
        try {
            ArrayList<String> permissionsNeeded = new ArrayList<String>();
            for (String permission : permissionsList) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(permission);
            }
            if (!permissionsNeeded.isEmpty()) {

                ActivityCompat.requestPermissions(activity,
                        permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        STARTUP_PERMISSIONS_REQUEST_ID);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only for the startup request code with every result granted; any other code
     * returns false. An empty grantResults array has nothing to reject, so it also yields true.
     */
    public static boolean handlePermissionsResults(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case STARTUP_PERMISSIONS_REQUEST_ID:

                OrLogger.debug(Globals.gson.toJson(permissions));
                OrLogger.debug(Globals.gson.toJson(grantResults));

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
        }
        return false;
    }
}
