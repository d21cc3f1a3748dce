/*
 * Launches the splash activity under Robolectric against a local test server and walks each
 * startup path: accepting the terms, connecting to a known unit, rescanning, demo mode,
 * registering by code or by link, creating the first administrator, restoring a backup, and
 * reaching the unit remotely. Each test calls phone first to grant the startup permissions, and
 * optionally to record that the terms were accepted, and only then launches the splash. splash and
 * home wait for visible text rather than fixed delays. userWithKey and user build user records
 * directly in the server's JSON state while holding its lock.
 */
package jobs.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.PermissionsManager;
import com.norrizo.client.R;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.data.CuBackups;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.OKServerNetworkManager;

import cu.CentralUnit;
import cu.CuServer;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The splash jobs (SPL-01 to SPL-09) and the remote path, from the app's launcher. */
public class SplashTest extends AppTest {

    /** The startup permissions as a person allows them; with acceptedTerms the terms were agreed before. */
    public static void phone(boolean acceptedTerms) {
        // Robolectric grants no runtime permissions unless told to, so all eight are granted on
        // the shadow application.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.VIBRATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA);
        // commit() writes synchronously, so the flag is stored before any activity reads it; with
        // false nothing is written, and any value stored earlier stays.
        if (acceptedTerms)
            app.getSharedPreferences(Globals.PREF_TERMS_STORAGE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Globals.PREF_TERMS_AGREE, true).commit();
    }

    /**
     * The decor view covers the whole window, action bar included, so text searches also reach the
     * title.
     */
    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The splash until it shows the view with that text. */
    static SplashWelcomeActivity splash(Intent intent, String shows) {
        SplashWelcomeActivity splash = launch(SplashWelcomeActivity.class, intent);
        // Waits until the given text appears, so the caller gets the activity only once that
        // screen is up.
        idleUntil("the splash shows " + shows, () -> text(root(splash), shows) != null);
        return splash;
    }

    /** Waits for the splash to start MainActivity, and starts it. */
    static MainActivity home(Activity splash) throws Exception {
        // Under Robolectric the splash only records its MainActivity intent; peek leaves that
        // intent in place so launchNext can take it and start the activity.
        idleUntil("MainActivity is started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) launchNext(splash);
        // "Living Room" is a zone of the test unit, so once it appears the home has loaded the
        // unit's data.
        idleUntil("the home shows its zones", () -> text(root(main), "Living Room") != null);
        return main;
    }

    /** A user that the administrator made, with a registration key that is still good. */
    public static void userWithKey(CuServer server, String email, String key) {
        // Every change to the server's unit state in these tests is made while holding server.cu.
        synchronized (server.cu) {
            JsonArray users = server.cu.users();
            // A unit with no users first gets an administrator, so the keyed user is never the
            // first user (the first user to register becomes administrator, as
            // firstUserBecomesAdministratorAndNamesTheHome shows).
            if (users.size() == 0)
                users.add(user("admin@home.example", "Administrator"));
            JsonObject user = user(email, "User");
            user.addProperty("key", key);
            // The key expires one hour from now (3600000 ms), and keyUses starts at 0 against a
            // devicesPerKey of 1.
            user.addProperty("expirationTime", System.currentTimeMillis() + 3600000);
            user.addProperty("devicesPerKey", 1);
            user.addProperty("keyUses", 0);
            users.add(user);
        }
    }

    static JsonObject user(String email, String role) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        // The name is the part before '@'; an address that starts with "kim@" gives "kim". An
        // address without '@' makes indexOf return -1, and substring then throws.
        user.addProperty("name", email.substring(0, email.indexOf('@')));
        user.addProperty("role", role);
        user.add("devices", new JsonArray());
        user.add("accounts", new JsonArray());
        return user;
    }

    /**
     * Reads the count under the lock, because the server updates that user while a registration is
     * handled.
     */
    int devicesOf(String email) {
        synchronized (server.cu) {
            return CentralUnit.array(server.cu.userByEmail(email), "devices").size();
        }
    }

    // SPL-09
    @Test
    public void termsAreAcceptedOnceBeforeTheUnitIsLookedFor() {
        phone(false);
        // Launched with no intent; because no agreement is stored, the terms dialog is the latest
        // AlertDialog straight after launch.
        SplashWelcomeActivity splash = launch(SplashWelcomeActivity.class, null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals("Terms of use", shadowOf(terms).getTitle().toString());
        tap(terms.getButton(AlertDialog.BUTTON_POSITIVE));
        idleUntil("the registration screen", () -> text(root(splash), "Sign in") != null);
        // The agreement must be stored under the same preferences name and key that phone(true)
        // writes.
        assertTrue(splash.getSharedPreferences(Globals.PREF_TERMS_STORAGE_NAME, 0).getBoolean(Globals.PREF_TERMS_AGREE, false));
    }

    // SPL-01
    @Test
    public void startConnectsToTheKnownUnitAndOpensItsHome() throws Exception {
        registeredAdministrator();
        // Stops the link that registeredAdministrator set up, so the connection type checked below
        // is the one the splash made.
        Globals.connectionManager.stop();
        phone(true);
        MainActivity main = home(launch(SplashWelcomeActivity.class, null));
        assertEquals("Home", ((android.widget.TextView) main.getActionBar().getCustomView().findViewById(R.id.titleText)).getText().toString());
        // A unit found on the local network is reached over TCP2Way, not over the relay's
        // TCPSwitch that startAwayFromHomeGoesThroughTheRelay checks.
        assertEquals(CuConnectionManager.ConnectionType.TCP2Way, Globals.connectionManager.getConnectionType());
    }

    // SPL-02
    @Test
    public void rescanFindsTheUnitOnceItAnswers() throws Exception {
        // With the server down the splash ends on its Scan screen; the server is restarted on the
        // same unit state before the tap, so the rescan can find it.
        server.stop();
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Scan");
        server = CuServer.start(server.cu);
        tap(root(splash), "Scan");
        idleUntil("the registration screen", () -> text(root(splash), "Sign in") != null);
        // The registration screen names the unit it found.
        assertEquals("Home", text(root(splash), "Home").getText().toString());
    }

    // SPL-03
    @Test
    public void demoModeOpensTheDemoHomeWithoutAUnit() throws Exception {
        server.stop();
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Demo");
        tap(root(splash), "Demo");
        idleUntil("MainActivity is started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) launchNext(splash);
        idleUntil("the demo home", () -> text(root(main), "Demo Home") != null);
        assertTrue(CuConnectionManager.isDemoMode());
        // At least one zone name is visible, so the demo home came up with zones of its own.
        assertTrue(views(root(main)).stream().anyMatch(v -> v.getId() == R.id.zoneName && v.isShown()));
        // Restarts the server on the same state, so that server again refers to a running server
        // when the test ends.
        server = CuServer.start(server.cu);
    }

    // SPL-04 (e-mail and registration code typed)
    @Test
    public void userRegistersWithTheCodeTheAdministratorGave() throws Exception {
        // The code typed into the password field is the key that userWithKey stored; success
        // leaves one device on that user at the server and the User role locally.
        userWithKey(server, "kim@home.example", "123456");
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Sign in");
        typeInto(splash, R.id.emailEditText, "kim@home.example");
        typeInto(splash, R.id.passwordEditText, "123456");
        tap(root(splash), "Sign in");
        home(splash);
        assertEquals(1, devicesOf("kim@home.example"));
        assertEquals(com.norrizo.data.users.Role.User, Globals.currentUser.role);
    }

    // SPL-04 (deep link from the administrator's e-mail)
    @Test
    public void registrationLinkFillsTheFormAndRegisters() throws Exception {
        userWithKey(server, "kim@home.example", "654321");
        phone(true);
        // The link carries email, rcode and mac as query parameters; waiting for the email text
        // below shows that the splash filled the form from them.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.norrizo.client?email=kim@home.example&rcode=654321&mac=02:00:00:00:00:01"));
        SplashWelcomeActivity splash = splash(link, "kim@home.example");
        tap(root(splash), "Sign in");
        home(splash);
        assertEquals(1, devicesOf("kim@home.example"));
    }

    // SPL-05, SPL-07
    @Test
    public void firstUserBecomesAdministratorAndNamesTheHome() throws Exception {
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Sign in");
        // The unit has no users yet, so the form asks for an administrator name and hides the
        // password field.
        assertFalse(splash.findViewById(R.id.passwordEditText).isShown());
        typeInto(splash, R.id.adminNameEditText, "Alex");
        typeInto(splash, R.id.emailEditText, "alex@home.example");
        tap(root(splash), "Sign in");
        idleUntil("the new home's name", () -> text(root(splash), "Start") != null);
        assertEquals("Administrator", CentralUnit.string(server.cu.userByEmail("alex@home.example"), "role"));

        // The time zone: the list scrolled to Tokyo, and a tap on it.
        tap(splash.findViewById(R.id.selectTimeZoneLayout));
        // The items are searched in the adapter and not among the views, because only rows near
        // the current selection exist as views.
        ListView zones = ShadowDialog.getLatestDialog().findViewById(R.id.timeZonesListView);
        int tokyo = 0;
        while (!String.valueOf(zones.getAdapter().getItem(tokyo)).endsWith(" Asia/Tokyo"))
            tokyo++;
        // setSelection brings Tokyo into view, and the idle lets the list lay out that row so
        // text() can find it and tap it.
        zones.setSelection(tokyo);
        idle(300);
        tap(text(zones, String.valueOf(zones.getAdapter().getItem(tokyo))));
        assertEquals("Asia/Tokyo", ((android.widget.TextView) splash.findViewById(R.id.zoneNameTextView)).getText().toString());
        assertTrue(splash.findViewById(R.id.alertContainer).isShown());

        typeInto(splash, R.id.centralUnitNameEditText, "Our Home");
        tap(root(splash), "Start");
        idleUntil("MainActivity is started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, unlike the peek in home, because this test
        // inspects the intent and never launches it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MainActivity.NEW_HOME_FLAG, false));
        synchronized (server.cu) {
            assertEquals("Our Home", CentralUnit.string(server.cu.cu(), "name"));
            // 540 is Tokyo's offset of nine hours, counted in minutes (9 × 60).
            assertEquals(540, server.cu.cu().get("timeZone").getAsInt());
            assertEquals("Asia/Tokyo", CentralUnit.string(server.cu.cu(), "timeZoneName"));
        }
    }

    // SPL-06
    @Test
    public void newUnitIsRestoredFromABackupOnThePhone() throws Exception {
        JsonObject saved;
        synchronized (server.cu) {
            // The backup starts as a deep copy, so the edits below leave the live state untouched
            // until the restore writes it back.
            saved = server.cu.state.deepCopy();
        }
        saved.getAsJsonObject("cu").addProperty("name", "Old Home");
        // The live unit has no users here (the splash asks for a first sign-in), so the backup
        // holds exactly the one user that the final assertion expects.
        saved.getAsJsonArray("users").add(user("alex@home.example", "Administrator"));
        // Stored on the phone under the unit's name and MAC; the restore dialog lists it by that
        // name.
        CuBackups.saveBackup("Old Home", "02:00:00:00:00:01", server.cu.gson.toJson(saved));
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Sign in");
        tap(splash.findViewById(R.id.restoreFromBackup));
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Old Home"));
        // The restore is awaited on the server's state, and the name is read under the lock.
        idleUntil("the unit restored", () -> {
            synchronized (server.cu) {
                return "Old Home".equals(CentralUnit.string(server.cu.cu(), "name"));
            }
        });
        assertEquals(1, server.cu.users().size());
    }

    // SPL-08
    @Test
    public void tapOnTheUnitsNameShowsItsAddress() {
        phone(true);
        SplashWelcomeActivity splash = splash(null, "Sign in");
        // A tap on the unit's name switches its label to the name with the address on a second
        // line, and a second tap switches it back.
        tap(root(splash), "Home");
        assertNotNull(text(root(splash), "Home\n127.0.0.1"));
        tap(root(splash), "Home\n127.0.0.1");
        assertNotNull(text(root(splash), "Home"));
    }

    // The remote path: away from home the start reaches the unit through the locator and the relay.
    @Test
    public void startAwayFromHomeGoesThroughTheRelay() throws Exception {
        // The unit and the saved place are both set to the Server remote type, and the place loses
        // its local IP, so the splash has no local address to connect to.
        CentralUnitLocal place = registeredAdministrator();
        synchronized (server.cu) {
            server.cu.cu().addProperty("rct", "Server");
        }
        place.CUIP = "";
        place.rct = RemoteConnectionType.Server;
        NorriZoApp.app.setCurrentPlace(place);
        Globals.connectionManager.stop();
        phone(true);
        home(launch(SplashWelcomeActivity.class, null));
        // The relay route shows as TCPSwitch, with an OKServerNetworkManager as the default
        // network manager.
        assertEquals(CuConnectionManager.ConnectionType.TCPSwitch, Globals.connectionManager.getConnectionType());
        assertTrue(Globals.connectionManager.getDefaultNetworkManager() instanceof OKServerNetworkManager);
    }

    /**
     * Sets the text directly on the EditText with no key events, then idles briefly so that work
     * posted in response can run.
     */
    static void typeInto(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
        idle(100);
    }
}
