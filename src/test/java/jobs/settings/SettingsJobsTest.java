/*
 * Robolectric tests of the side menu's Settings, used as the administrator. settings() opens the
 * screen and waits until the unit's name "Home" is loaded. Each test then taps a control and waits
 * on a toast, a field or the unit's JSON, read through unit(). Some tests replace the unit's
 * command handlers with server.cu.add to slow down or fail a reply. Others move Robolectric's main
 * looper forward to get past long progress dialogs. The default time zone is saved per test
 * instance and restored after each test, because SET-04 changes it.
 */
package jobs.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.client.widgets.CustomProgressDialog;
import com.norrizo.data.CuBackups;
import com.norrizo.data.RemoteConnectionType;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

/** SET-01 to SET-13: the side menu's Settings, as the administrator. */
public class SettingsJobsTest extends MenuTest {
    /**
     * JUnit makes a new instance for each test, so this holds the zone from before that test.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void phoneZoneBack() {
        TimeZone.setDefault(phoneZone);
    }

    private View settings() throws Exception {
        View s = open("Settings");
        // The name field shows "Home" only once the unit's data has loaded.
        idleUntil("the settings show the unit", () -> "Home".equals(textOf(s, R.id.centralUnitNameEditText)));
        return s;
    }

    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JsonObject unit() {
        return server.cu.cu();
    }

    /** SET-01 */
    @Test
    public void settingsShowTheUnit() throws Exception {
        View s = settings();
        assertEquals("Europe/Paris", textOf(s, R.id.zoneNameTextView));
        // The unit's Europe/Paris time is shown with the suffix GMT+01:00.
        assertTrue(textOf(s, R.id.timeTextView).endsWith("GMT+01:00"));
        // The phone's own zone is displayed next to the unit's.
        assertEquals(TimeZone.getDefault().getID(), textOf(s, R.id.zoneNamePhoneTextView));
        assertEquals("127.0.0.1", textOf(s, R.id.cuIPInternalTextView));
        assertEquals("Remote access: Disabled", textOf(s, R.id.textViewRemoteAccessTitle));
        assertTrue(s.findViewById(R.id.holidayAreaLayout).isShown());
        assertTrue(s.findViewById(R.id.backUpCUButton).isShown());
    }

    /** SET-02 */
    @Test
    public void renameTheUnit() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.editNameButton));
        type(s.findViewById(R.id.centralUnitNameEditText), "Beach House");
        tap(s.findViewById(R.id.updateCUButton));
        idleUntil("the name updated", () -> "Name updated".equals(toast()));
        assertEquals("Beach House", unit().get("name").getAsString());
        // The new name must reach both the unit and the phone's stored place.
        assertEquals("Beach House", NorriZoApp.app.getLastKnownCU().name);
    }

    /** SET-03 */
    @Test
    public void chooseTheTimeZone() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.editTimeZoneButton));
        tap(s.findViewById(R.id.selectTimeZoneLayout));
        ListView zones = dialog().findViewById(R.id.timeZonesListView);
        // Walks the dialog's adapter until an item ends in " Asia/Tokyo"; with no such item, the
        // index runs past the adapter and the test fails.
        int tokyo = 0;
        while (!zones.getAdapter().getItem(tokyo).toString().endsWith(" Asia/Tokyo"))
            tokyo++;
        // performItemClick is given the item's view, position and id, as a real tap would be.
        zones.performItemClick(zones.getAdapter().getView(tokyo, null, zones), tokyo, tokyo);
        idle(300);
        assertEquals("Asia/Tokyo", textOf(s, R.id.zoneNameTextView));
        tap(s.findViewById(R.id.saveTimeZoneButton));
        idleUntil("the time updated", () -> "Time updated".equals(toast()));
        assertEquals("Asia/Tokyo", unit().get("timeZoneName").getAsString());
        // Tokyo is UTC+9, so the offset stored in minutes is 9 × 60 = 540.
        assertEquals(540, unit().get("timeZone").getAsInt());
    }

    /** SET-04 */
    @Test
    public void syncTheClockToThePhone() throws Exception {
        // A New York phone zone differs from the unit's Europe/Paris zone, so the mismatch alert
        // shows.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        View s = settings();
        assertTrue(s.findViewById(R.id.alertContainer).isShown());
        tap(s.findViewById(R.id.syncTimeZonesButton));
        idleUntil("the time updated", () -> "Time updated".equals(toast()));
        assertEquals("America/New_York", unit().get("timeZoneName").getAsString());
        // The offset in milliseconds becomes minutes; for example, -5 h is -18000000 ms, which is
        // -300.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000, unit().get("timeZone").getAsInt());
        assertFalse(s.findViewById(R.id.alertContainer).isShown());
        assertEquals("America/New_York", textOf(s, R.id.zoneNameTextView));
    }

    /** SET-05 */
    @Test
    public void setTheLocation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The permission, the enabled GPS provider and the last fix are set before Settings opens,
        // so the GPS button finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        View s = settings();
        tap(s.findViewById(R.id.gpsButton));
        idleUntil("the location updated", () -> "Location Successfully Updated".equals(toast()));
        // A tolerance of 1e-9 covers any rounding of the coordinates on their way to the unit.
        assertEquals(48.85, unit().get("lat").getAsDouble(), 1e-9);
        assertEquals(2.35, unit().get("lon").getAsDouble(), 1e-9);
    }

    /** SET-06 */
    @Test
    public void changeThePinCode() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.editPinCodeButton));
        View pin = dialog();
        type(pin.findViewById(R.id.pincodeHidenEditText), "5678");
        tap(pin.findViewById(R.id.savePinCodeButton));
        // The saved PIN shows as "PIN Code [5678]".
        idleUntil("the PIN shown", () -> "PIN Code [5678]".equals(textOf(s, R.id.pinCodeMessageTextView)));
        assertEquals("5678", unit().get("pin").getAsString());
    }

    /** SET-07 */
    @Test
    public void turnOnRemoteAccess() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.editRemoteControlButton));
        ((Spinner) s.findViewById(R.id.enableAccessSpinner)).setSelection(RemoteConnectionType.DynamicIp.ordinal());
        idle(300);
        // Choosing dynamic IP reveals the port field.
        assertTrue(s.findViewById(R.id.placePortEditText).isShown());
        type(s.findViewById(R.id.placePortEditText), "23567");
        tap(s.findViewById(R.id.saveRemoteAccessAdvancedButton));
        idleUntil("the remote access shown", () -> "Remote access: Dynamic IP".equals(textOf(s, R.id.textViewRemoteAccessTitle)));
        assertEquals("DynamicIp", unit().get("rct").getAsString());
        assertEquals(23567, unit().get("port").getAsInt());
    }

    /** SET-07: dynamic IP with the port cleared */
    @Test
    public void remoteAccessNeedsAPort() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.editRemoteControlButton));
        ((Spinner) s.findViewById(R.id.enableAccessSpinner)).setSelection(RemoteConnectionType.DynamicIp.ordinal());
        idle(300);
        type(s.findViewById(R.id.placePortEditText), "");
        tap(s.findViewById(R.id.saveRemoteAccessAdvancedButton));
        // An empty port gives the error "Wrong Port!", and the unit's rct stays "Disabled".
        assertEquals("Wrong Port!", String.valueOf(((TextView) s.findViewById(R.id.placePortEditText)).getError()));
        assertEquals("Disabled", unit().get("rct").getAsString());
    }

    /** SET-08, on the unit */
    @Test
    public void backUpOnTheUnit() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.backUpCUButton));
        View d = dialog();
        type(d.findViewById(R.id.backupNameEditText), "spring");
        tap(d.findViewById(R.id.backup_button));
        idleUntil("backed up", () -> "Your data has been backed up".equals(toast()));
        // The backup is stored on the unit under backups.user.spring.
        assertTrue(server.cu.state.getAsJsonObject("backups").getAsJsonObject("user").has("spring"));
    }

    /** SET-08, to the phone */
    @Test
    public void backUpToThePhone() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.backUpCUButton));
        View d = dialog();
        type(d.findViewById(R.id.backupNameEditText), "spring");
        // The checkbox sends the backup to the phone, where CuBackups keeps it by name with the
        // unit's MAC and data.
        tap(d.findViewById(R.id.backupToDeviceCB));
        tap(d.findViewById(R.id.backup_button));
        idleUntil("the backup kept on the phone", () -> CuBackups.getBackupList().contains("spring"));
        CuBackups.BackupInfo kept = CuBackups.getBackupData("spring");
        assertEquals("02:00:00:00:00:01", kept.mac);
        assertTrue(kept.data.contains("Ceiling Light"));
    }

    private static boolean progressShown() {
        // True when any shown CustomProgressDialog is still showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof CustomProgressDialog && d.isShowing())
                return true;
        return false;
    }

    /** SET-08: the progress stays until a slow unit answers. */
    @Test
    public void backUpOnASlowUnit() throws Exception {
        View s = settings();
        // Waiting for the load's progress to hide first ensures the progress checked later belongs
        // to the backup.
        idleUntil("the unit's data loaded", () -> !progressShown());
        server.cu.add("BKPC", (p, u) -> {
            // The BKPC handler sleeps 2000 ms before returning OK, so the progress must still show
            // right after the tap.
            Thread.sleep(2000);
            return cu.CentralUnit.OK;
        });
        tap(s.findViewById(R.id.backUpCUButton));
        type(dialog().findViewById(R.id.backupNameEditText), "spring");
        tap(dialog().findViewById(R.id.backup_button));
        assertTrue(progressShown());
        idleUntil("backed up", () -> "Your data has been backed up".equals(toast()));
        idleUntil("the progress hidden", () -> !progressShown());
    }

    /** SET-09 */
    @Test
    public void restoreFromABackup() throws Exception {
        View s = settings();
        JsonObject admin = server.cu.users().get(0).getAsJsonObject();
        // A backup named spring is taken through the admin's command, and SETNChanged is sent
        // after it. The restore is then seen by the name returning to "Home".
        server.cu.handle("BKPCspring", admin);
        server.cu.handle("SETNChanged", admin);
        tap(s.findViewById(R.id.restoreCUButton));
        idleUntil("the backups listed", () -> text(dialog(), "User") != null);
        tap(dialog(), "User");
        tap(dialog(), "spring");
        type(dialog().findViewById(R.id.pincodeHidenEditText), "1234");
        idleUntil("restored", () -> "Home".equals(unit().get("name").getAsString()));
        idleUntil("the restore's progress", () -> text(dialog(), "Restoring from backup") != null);
        // Moves the main looper 91 seconds forward to get past the restore's progress before the
        // home screen is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        idleUntil("the home again", () -> text(root(), "Ceiling Light") != null);
    }

    /** SET-09: the unit sends no backup list. */
    @Test
    public void restoreWithoutABackupList() throws Exception {
        View s = settings();
        // The BKLS handler answers with an error, so no backup list arrives.
        server.cu.add("BKLS", (p, u) -> "error:no list");
        tap(s.findViewById(R.id.restoreCUButton));
        idleUntil("the toast", () -> "No Backup List received from Central Unit".equals(toast()));
        idleUntil("the progress hidden", () -> !progressShown());
    }

    /** SET-10 */
    @Test
    public void factoryReset() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.resetCUButton));
        assertNotNull(text(dialog(), "Format central unit"));
        type(dialog().findViewById(R.id.pincodeHidenEditText), "1234");
        // The format counts as done once the unit has no users left.
        idleUntil("the unit formatted", () -> server.cu.users().size() == 0);
        // The app marks AFTER_RESET in its TMP preferences.
        assertTrue(main.getSharedPreferences("com.norrizo.client.TMP", Context.MODE_PRIVATE).getBoolean("AFTER_RESET", false));
        idleUntil("the format's progress", () -> text(dialog(), "Formatting the central unit") != null);
        // Moves past the format's progress, after which the splash activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        idle(300);
        assertEquals(SplashWelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** SET-11 */
    @Test
    public void holidayMode() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.holiday_mode_switch));
        idleUntil("holiday on", () -> unit().get("holiday").getAsBoolean());
    }

    /** SET-12 */
    @Test
    public void automaticHolidayMode() throws Exception {
        View s = settings();
        tap(s.findViewById(R.id.auto_holiday_mode_switch));
        idleUntil("auto holiday on", () -> unit().get("autoHolidayMode").getAsBoolean());
    }

    /** SET-13 */
    @Test
    public void showOrHideTheAlarm() throws Exception {
        View s = settings();
        JsonObject alarm = server.cu.state.getAsJsonObject("place").getAsJsonObject("alarm");
        // The value is read before the tap, so the check works whichever way the switch starts.
        boolean shown = alarm.get("show").getAsBoolean();
        tap(s.findViewById(R.id.alarm_system_switch));
        idleUntil("the alarm's show switched", () -> alarm.get("show").getAsBoolean() != shown);
    }
}
