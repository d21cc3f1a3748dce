/*
 * Application object that sets up logging, crash reporting, Globals and SwitchIcon at start and
 * exposes itself through the static app field. Lifecycle callbacks record the resumed activity,
 * send any activity except the splash back to SplashWelcomeActivity when no unit address is known
 * outside demo mode, and stop the connection manager when the splash goes away without a running
 * MainActivity. It also owns the list of known central units, matched by MAC without regard to
 * case, with lastPlaceIndex marking the one last used. The list lives in memory and is written to
 * SharedPreferences by savePlacesArray as a count, the last index and one serialized string per
 * place. Several public fields carry the object a screen is working on between screens.
 */
package com.norrizo.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.vallerix.logger.OrLogger;
import com.norrizo.OrLogCat;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.utils.StringTools;
import com.norrizo.utils.TestTools;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class NorriZoApp extends Application {
    /**
     * Returned by the index lookups, and stored in lastPlaceIndex when no place is last.
     */
    public static final int NOT_FOUND = -1;
    static final String TAG = "NorriZoApp";
    /**
     * Prefix of each place key; the list index is appended, giving serialID0, serialID1 and so on.
     */
    public static final String PREF_PLACE_OBJECT_ID = "serialID";
    public static final String PREF_PLACES_STORAGE_NAME = "com.norrizo.client.PLACES";
    public static final String PREF_PLACES_COUNT = "com.norrizo.client.PLACES_COUNT";
    public static final String PREF_PLACE_LAST = "com.norrizo.client.PLACES_LAST";

    /**
     * Items set on one screen and read on another; prepareSwitchForAction is the only method here
     * that fills switchForAction.
     */
    public UnitItem switchForAction;
    public NorriZoUser userForActions;
    public CentralUnitLocal centralUnitForAction;

    public TimerListItem timerForAction;

    public boolean addTimerFlag;
    /**
     * Set in onCreate and cleared in onTerminate.
     */
    public static NorriZoApp app;
    public static String token;
    /**
     * getKnownPlaces returns this list itself, so callers' changes act on it directly but reach
     * storage only with the next savePlacesArray.
     */
    private ArrayList<CentralUnitLocal> knownPlacesArray = new ArrayList<>();
    /**
     * Index into knownPlacesArray or NOT_FOUND; getLastKnownCU checks its range before use.
     */
    private int lastPlaceIndex = 0;
    /**
     * True from startActivityIntent until the next activity resumes.
     */
    public boolean switchingActivities = false;
    public boolean isShownTimeZoneAlert = false;

    static {
        Log.i(TAG, "loadLibrary(***)->");
    }

    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    @Override
    public void onCreate() {
        TestTools.startTestSDK(this);
        Fabric.with(this, new Crashlytics());

        OrLogger.SetLogger(new OrLogCat());
        app = this;
        Globals.init(this);
        SwitchIcon.init(this);

        Log.d("SBApp", "onCreate");

        super.onCreate();

        MultiDex.install(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                Log.i(TAG, "Activity Stopped: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.i(TAG, "Activity Started: " + activity.getClass().getCanonicalName());
                // Outside demo mode, with no unit address, any activity except the splash closes
                // and restarts the splash; excluding the splash keeps it from closing itself in a
                // loop.
                if (!CuConnectionManager.isDemoMode() && !(activity instanceof SplashWelcomeActivity) && Globals.connectionManager.getCuAddress() == null) {
                    activity.finish();
                    Intent intent = new Intent(NorriZoApp.this, SplashWelcomeActivity.class);
                    // The start comes from the Application context, not an activity, which Android
                    // allows only with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivityIntent(NorriZoApp.this, intent);

                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.i(TAG, "Activity SaveInstanceState: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setCurrentActivity(activity);
                switchingActivities = false;

                Log.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());

                // Reloads everything, with no reply handler, only for an HTTPS connection whose
                // network manager is null and only while MainActivity shows its home screen.
                if (Globals.connectionManager.getConnectionType() == CuConnectionManager.ConnectionType.HTTPS && Globals.connectionManager.isNetworkManagerNull() &&
                        !activity.getClass().getCanonicalName().equalsIgnoreCase(SplashWelcomeActivity.class.getCanonicalName()) && (activity instanceof MainActivity && ((MainActivity) activity).isOnHomeScreen())) {
                    CuInterface.getAll(null);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                setCurrentActivity(null);
                Log.i(TAG, "Activity Paused: " + activity.getClass().getCanonicalName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.i(TAG, "Activity Destroyed: " + activity.getClass().getCanonicalName());
                Log.i(TAG, "[restartApp]Activity Destroyed, onRestartApp : " + MainActivity.onRestartApp + " " + activity.getClass().getCanonicalName() + " CurrentActivity : " + getCurrentActivity());
                // The connection stops only when the splash is destroyed while MainActivity is
                // neither active nor restarting.
                if (activity instanceof SplashWelcomeActivity && !MainActivity.active && !MainActivity.onRestartApp) {
                    Globals.connectionManager.stop();
                }

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.i(TAG, "Activity Created: " + activity.getClass().getCanonicalName());

            }
        });
    }

    @Override
    public void onTerminate() {
        Log.d("SBApp", "onTerminate");
        super.onTerminate();
        app = null;
    }

    /**
     * Demo mode writes nothing and reports success. Example: two places with the second last used
     * store PLACES_COUNT=2, PLACES_LAST=1, serialID0 and serialID1.
     */
    public boolean savePlacesArray() {

        if (CuConnectionManager.isDemoMode()) return true;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_PLACES_STORAGE_NAME, Context.MODE_PRIVATE);

        try {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing first drops keys left over from a longer list saved earlier.
            editor.clear();

            // Each commit writes everything put on this editor so far, the clear included; the
            // place strings are written by the final commit, whose result is returned.
            editor.putInt(PREF_PLACES_COUNT, knownPlacesArray.size()).commit();
            editor.putInt(PREF_PLACE_LAST, lastPlaceIndex).commit();

            for (int i = 0; i < knownPlacesArray.size(); i++) {
                editor.putString(PREF_PLACE_OBJECT_ID + i, knownPlacesArray.get(i).Serialize());
            }

            return editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the list from storage; it starts empty, so a failure part way leaves only the
     * places read so far.
     */
    public boolean loadPlacesArray() {

        knownPlacesArray.clear();
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(PREF_PLACES_STORAGE_NAME, Context.MODE_PRIVATE);
            int size = sharedPreferences.getInt(PREF_PLACES_COUNT, 0);
            // Read as stored; it is not adjusted when entries below are skipped.
            lastPlaceIndex = sharedPreferences.getInt(PREF_PLACE_LAST, 0);


            for (int i = 0; i < size; i++) {
                String key = PREF_PLACE_OBJECT_ID + i;
                // A missing key yields "NaN", which is skipped like an empty string.
                String serialized = sharedPreferences.getString(key, "NaN");

                if (!serialized.isEmpty() && !serialized.equalsIgnoreCase("nan")) {
                    CentralUnitLocal place = new CentralUnitLocal(serialized);
                    // Places that deserialize without a MAC are dropped, since lookups match by
                    // MAC.
                    if (!StringTools.isNullOrEmpty(place.mac)) {
                        knownPlacesArray.add(place);
                    }
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public ArrayList<CentralUnitLocal> getKnownPlaces() {
        return knownPlacesArray;
    }

    public CentralUnitLocal getKnownPlace(int index) {

        // An index outside the list throws IndexOutOfBoundsException.
        return knownPlacesArray.get(index);
    }

    /**
     * A place whose MAC is already known replaces that entry; a new one is appended. Either way it
     * becomes the last place and the whole list is saved.
     */
    public boolean addOrUpdatePlace(CentralUnitLocal placeToUpdate) {
        int index = isCUKnown(placeToUpdate);

        if (index == NOT_FOUND) {
            knownPlacesArray.add(placeToUpdate);
            lastPlaceIndex = knownPlacesArray.size() - 1;
        } else {
            knownPlacesArray.set(index, placeToUpdate);
            lastPlaceIndex = index;
        }
        return savePlacesArray();
    }

    /**
     * Appends without a MAC check, leaving lastPlaceIndex unchanged and nothing saved.
     */
    public void addAsKnown(CentralUnitLocal place) {
        knownPlacesArray.add(place);
    }

    /**
     * Replaces the entry in memory only; a place with an unknown MAC is ignored.
     */
    public void updateKnownPlace(CentralUnitLocal updatedPlace) {

        int index = isCUKnown(updatedPlace);
        if (index != NOT_FOUND) {
            knownPlacesArray.set(index, updatedPlace);

        }
    }

    /**
     * Example: list A, B, C with C last (index 2); removing A shifts C to index 1, and
     * lastPlaceIndex drops to 1 with it. An unknown place returns false without saving.
     */
    public boolean deleteFromKnownList(CentralUnitLocal placeToRemove) {
        try {

            int index = isCUKnown(placeToRemove);

            // lastPlaceIndex follows the last place down the list; when that place itself is
            // removed, there is no last place.
            if (index > NOT_FOUND) {
                knownPlacesArray.remove(index);
                if (index < lastPlaceIndex)
                    lastPlaceIndex--;
                else if (index == lastPlaceIndex)
                    lastPlaceIndex = NOT_FOUND;
                return savePlacesArray();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns the first entry whose non-empty MAC equals mac without regard to case; a null mac
     * finds nothing.
     */
    public int getCUindexByMac(String mac) {
        for (int i = 0; i < knownPlacesArray.size(); i++) {
            CentralUnitLocal item = knownPlacesArray.get(i);
            if (!StringTools.isNullOrEmpty(item.mac)) {
                if ((item.mac.equalsIgnoreCase(mac)))
                    return i;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Same match as getCUindexByMac, keyed on the given place's MAC.
     */
    public int isCUKnown(CentralUnitLocal newCUItem) {

        for (int i = 0; i < knownPlacesArray.size(); i++) {
            CentralUnitLocal item = knownPlacesArray.get(i);
            if (!StringTools.isNullOrEmpty(item.mac)) {
                if ((item.mac.equalsIgnoreCase(newCUItem.mac)))
                    return i;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Makes the place both the object for actions and the last place, adding it when its MAC is
     * new; setLastPlaceIndex saves the list.
     */
    public void setCurrentPlace(CentralUnitLocal place) {
        centralUnitForAction = place;

        int index = isCUKnown(place);
        if (index == NOT_FOUND) {
            knownPlacesArray.add(place);
            setLastPlaceIndex(knownPlacesArray.size() - 1);
        } else {
            // a different instance with the same MAC is matched by index, not identity
            setLastPlaceIndex(index);
        }

    }

    /**
     * Saves the whole list, not only the index.
     */
    public boolean setLastPlaceIndex(int lastKnownPlace) {

        lastPlaceIndex = lastKnownPlace;

        return savePlacesArray();
    }

    public boolean isHaveKnownCU() {

        return !knownPlacesArray.isEmpty();
    }

    public CentralUnitLocal getLastKnownCU() {
        // Returns null when the index is NOT_FOUND or lies past the end of the list.
        if (lastPlaceIndex < knownPlacesArray.size() && lastPlaceIndex > -1) {
            return knownPlacesArray.get(lastPlaceIndex);
        }
        return null;
    }

    /**
     * Starts from null. With no network manager a default triac switch with empty names and normal
     * signal level is prepared; virtual logic then replaces it with a bare virtual logic item.
     * Neither case leaves switchForAction null.
     */
    public void prepareSwitchForAction(boolean isVirtualLogic) {
        switchForAction = null;

        if (Globals.connectionManager.isNetworkManagerNull()) {
            switchForAction = new UnitItem();
            switchForAction.name = "";
            switchForAction.zoneName = "";
            switchForAction.type = EndUnitType.SWITCH_TRIAC1.getValue();
            switchForAction.rssiEu = Globals.RSSI_NORMAL_SIGNAL_LEVEL;
        }
        if (isVirtualLogic) {
            switchForAction = new UnitItem();
            switchForAction.type = EndUnitType.VIRTUAL_LOGIC.getValue();
        }
    }

    public void startActivityIntent(Context context, Intent intent){

       // Set before the start, so the next resumed activity clears it.
       switchingActivities = true;
       context.startActivity(intent);

    }
}
