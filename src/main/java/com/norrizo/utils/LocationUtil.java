/*
 * Asks for fine location permission, reads the last GPS fix once it is granted, sends its
 * coordinates to CuInterface and reports the outcome with toasts. getLocation calls
 * askForPermissions; when that starts a request, the activity's permission result has to be
 * forwarded to onLocationPermissionsResult, which calls getLocation again so the read happens
 * after the grant.
 */
package com.norrizo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrizo.client.cuInterface.CuInterface;

import java.util.Objects;

public class LocationUtil {
    final static public int LOCATION_REQUEST_CODE = 9683;

    public static boolean askForPermissions(final Activity context) {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST_CODE);
            // False means the permission is not held yet and a request is being shown; the answer
            // arrives later through the activity's callback.
            return false;
        }

        return true;
    }

    //Return null if there is no access permission or no last known location
    @SuppressWarnings({"MissingPermission"})
    public static Location getLocation(final Activity context) {
        LocationManager locationManager = (LocationManager) Objects.requireNonNull(context).getSystemService(Context.LOCATION_SERVICE);

        if(!LocationUtil.askForPermissions(context)) {
            return null;
        }

        // Only the cached GPS fix is read, with no new fix requested, so this is null when none is
        // recorded.
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(loc == null) {
            Toast.makeText(context, "No Location", Toast.LENGTH_LONG).show();
        } else {
            // Toasts are posted through runOnUiThread because the callback's thread is not fixed
            // here; loc is returned before the update finishes.
            CuInterface.setLocation(loc.getLatitude(), loc.getLongitude(), (res, error) -> context.runOnUiThread(() -> {
                if(error) {
                    Toast.makeText(context, "Failed to update Location!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Location Successfully Updated", Toast.LENGTH_SHORT).show();
                }
            }));
        }

        return loc;
    }

    //Whenever the user gives us an answer regarding location permissions
    public static void onLocationPermissionsResult(final Activity context, int[] grantResults) {
        // An interrupted or cancelled request gives an empty array, taken as no permission. On
        // grant, getLocation checks the permission again before reading.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtil.getLocation(context);
        } else {
            Toast.makeText(context, "No Permission", Toast.LENGTH_LONG).show();
        }
    }
}
