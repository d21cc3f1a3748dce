/*
 * Drives MainActivity under Robolectric against a local server whose JSON state, server.cu.state,
 * the tests read and change. Most tests call home() to register and wait for the grid, then act on
 * the title bar, the zone headers or the grid cells. Each test then waits until the server state
 * or the screen shows the effect. Reads and writes of that state are made while holding the lock
 * on server.cu. Where the home must refresh on its own, passUntil moves the main looper's clock
 * along with real time so that delayed work comes due.
 */
package jobs.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.menu.TimersListFragment;
import com.norrizo.client.widgets.ZoneView;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import cu.CentralUnit;
import cu.CuServer;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The home jobs (HOME-01, HOME-02, HOME-04 to HOME-17) and the push jobs (NTF-01, NTF-02), on a
 * phone tall enough to show every zone without scrolling.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class HomeTest extends AppTest {
    /**
     * Set by home(), plainUsersHome() or a test that builds the activity itself; root(),
     * titleBar(), zone() and nameField() all read it, so one of those must run first.
     */
    MainActivity home;

    /** The administrator's home screen, once it shows its zones. */
    MainActivity home() throws Exception {
        registeredAdministrator();
        home = launch(MainActivity.class, null);
        // Waiting for a unit's name rather than a zone header ensures the grids are filled, not
        // just the headers.
        idleUntil("the home shows its units", () -> text(root(), "Ceiling Light") != null);
        return home;
    }

    View root() {
        return home.getWindow().getDecorView();
    }

    View titleBar() {
        // The action bar's custom view holds the title text, the edit button and the side menu
        // button that the tests look up by id.
        return home.getActionBar().getCustomView();
    }

    /** The zone view named so (by its header, plain or in edit mode). */
    ZoneView zone(String name) {
        // Takes the first shown header in traversal order whose text equals the name, then climbs
        // its parents to the enclosing ZoneView; if no ZoneView encloses a match, the scan moves
        // on to later views.
        for (View v : views(root()))
            if (v.getId() == R.id.zoneName && v.isShown() && name.equals(((TextView) v).getText().toString()))
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                    if (p instanceof ZoneView)
                        return (ZoneView) p;
        // fail throws an AssertionError, so the return below is never reached and only satisfies
        // the compiler.
        fail("no zone " + name);
        return null;
    }

    void edit() {
        tap(titleBar().findViewById(R.id.buttonEdit));
        // The button's label turns to "Done" once edit mode is on; a second tap turns it back to
        // "Edit", as the edit-mode test checks.
        assertEquals("Done", ((TextView) titleBar().findViewById(R.id.buttonEdit)).getText().toString());
    }

    /** A finger held on a unit's cell. */
    void longTap(String unit) {
        // A missing name makes text() return null here, and the climb below then fails with a
        // NullPointerException.
        View cell = text(root(), unit);
        // Climbs to the child sitting directly in the AdapterView, because getPositionForView
        // needs the grid's own child and not an inner text view.
        while (!(cell.getParent() instanceof AdapterView))
            cell = (View) cell.getParent();
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        int position = grid.getPositionForView(cell);
        // The listener is called directly instead of simulating a held touch, so only the grid's
        // long-click handling runs.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, grid.getItemIdAtPosition(position));
        idle(300);
    }

    JsonObject zoneInStandIn(String name) {
        // Returns null when no zone has that name, which lets tests wait for a zone to disappear
        // or for a new name to appear.
        synchronized (server.cu) {
            for (JsonElement z : CentralUnit.array(server.cu.state.getAsJsonObject("place"), "zones"))
                if (name.equals(CentralUnit.string(z.getAsJsonObject(), "name")))
                    return z.getAsJsonObject();
        }
        return null;
    }

    List<String> zoneNamesInStandIn() {
        // The list keeps the order of the zones array, so indexes in it tell the zones' order in
        // the state.
        List<String> names = new ArrayList<>();
        synchronized (server.cu) {
            for (JsonElement z : CentralUnit.array(server.cu.state.getAsJsonObject("place"), "zones"))
                names.add(CentralUnit.string(z.getAsJsonObject(), "name"));
        }
        return names;
    }

    int value(int unitId, int type) {
        JsonObject unit = unitInStandIn(unitId, type);
        // A unit without a value property counts as 0, so waiting for 0 is satisfied both by an
        // explicit 0 and by a missing value.
        return unit.has("value") ? unit.get("value").getAsInt() : 0;
    }

    /**
     * Lets real time pass, with the main looper's clock along (delayed work such as the refresh
     * task and animations runs), until the condition holds; at most the given seconds.
     */
    public static void passUntil(String what, int seconds, java.util.function.BooleanSupplier condition) {
        // The product is taken as long, so a large number of seconds cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition has been found false, so a
            // condition that holds on the last round still passes.
            if (System.currentTimeMillis() > end)
                fail("still waiting for: " + what);
            long before = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait quietly, without failing the test.
                return;
            }
            // Each round advances the looper by the wall time the sleep really took, so delayed
            // tasks come due at about their real pace; a task posted 5000 ms ahead runs after
            // roughly 250 rounds of 20 ms.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(System.currentTimeMillis() - before));
        }
    }

    Dialog dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is returned only while still showing,
        // and null otherwise.
        return d != null && d.isShowing() ? d : null;
    }

    // HOME-01
    @Test
    public void homeShowsTheZonesAndFollowsTheUnitByItself() throws Exception {
        home();
        for (String zone : new String[]{"Living Room", "Kitchen", "Bedroom", "Garden"})
            assertNotNull(zone, text(root(), zone));
        assertEquals("Home", ((TextView) titleBar().findViewById(R.id.titleText)).getText().toString());
        // The rename happens only in the server state; the screen can pick it up only through its
        // own periodic refresh, hence passUntil rather than a plain idle.
        synchronized (server.cu) {
            zoneInStandIn("Kitchen").addProperty("name", "Cookery");
        }
        passUntil("the refresh shows the new name", 20, () -> text(root(), "Cookery") != null);
    }

    // HOME-02
    @Test
    public void sideMenuOpensTheTimersAndBackReturnsHome() throws Exception {
        home();
        tap(titleBar().findViewById(R.id.side_menu_button));
        AdapterView<?> menu = home.findViewById(R.id.menuDrawerListView);
        int timers = 0;
        // Finds the drawer item equal to "Timers"; if none matches, the index runs past the
        // adapter's end and the lookup throws.
        while (!"Timers".equals(menu.getAdapter().getItem(timers)))
            timers++;
        menu.performItemClick(null, timers, timers);
        idle(500);
        assertTrue(home.currentMainFragment instanceof TimersListFragment);
        assertEquals("Timers", ((TextView) titleBar().findViewById(R.id.titleText)).getText().toString());
        // The back key is handed to the activity's onKeyDown directly, so the home's own back
        // handling decides what to show.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        idleUntil("home again", () -> text(root(), "Ceiling Light") != null);
    }

    // HOME-04
    @Test
    public void tapOnAScenarioRunsIt() throws Exception {
        home();
        tap(root(), "Good Night");
        // The scenario's effect is read from two units' values in the server state, not from the
        // screen.
        idleUntil("the scenario's members set", () -> value(1, 1) == 0 && value(9, 10) == 30);
    }

    // HOME-05
    @Test
    public void tapOnARepeaterOrCameraSendsOperationZero() throws Exception {
        home();
        List<String> sent = new ArrayList<>();
        // The replacing handler records each payload and hands it, prefixed with the command name,
        // to a second CentralUnit built on the same state, so the reply still comes from that
        // state.
        CentralUnit same = new CentralUnit(server.cu.state);
        server.cu.add("UNOP", (p, u) -> {
            sent.add(p);
            return same.handle("UNOP" + p, u);
        });
        tap(root(), "Repeater");
        tap(root(), "Gate Camera");
        idleUntil("two operations", () -> sent.size() == 2);
        // The recorded payloads come in tap order, so the first belongs to the Repeater tap and
        // the second to the Gate Camera tap.
        assertTrue(sent.toString(), sent.get(0).contains("\"unitId\":12") && sent.get(0).contains("\"newState\":0"));
        assertTrue(sent.toString(), sent.get(1).contains("\"unitId\":104") && sent.get(1).contains("\"newState\":0"));
    }

    // HOME-06
    @Test
    public void longTapOpensTheDevicesDetails() throws Exception {
        home();
        longTap("Ceiling Light");
        // Only the intent is inspected; the editor itself is not started in this test.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), next.getComponent().getClassName());
        // The long press also leaves the chosen unit in the app's switchForAction, which the
        // editor reads.
        assertEquals("Ceiling Light", NorriZoApp.app.switchForAction.name);
    }

    // HOME-07
    @Test
    public void tapOnAZonesNameCollapsesAndExpandsIt() throws Exception {
        home();
        tap(root(), "Kitchen");
        assertNull(text(root(), "Kitchen Light"));
        // A second tap on the same header expands the zone again.
        tap(root(), "Kitchen");
        assertNotNull(text(root(), "Kitchen Light"));
    }

    // HOME-08
    @Test
    public void editModeShowsTheEditControlsUntilDone() throws Exception {
        home();
        edit();
        assertTrue(home.findViewById(R.id.homeEditAdd).isShown());
        assertTrue(zone("Kitchen").findViewById(R.id.editZoneIcon).isShown());
        tap(titleBar().findViewById(R.id.buttonEdit));
        assertEquals("Edit", ((TextView) titleBar().findViewById(R.id.buttonEdit)).getText().toString());
        assertFalse(home.findViewById(R.id.homeEditAdd).isShown());
    }

    // HOME-09
    @Test
    public void zoneIsRenamedFromItsEditHeader() throws Exception {
        home();
        edit();
        ZoneView kitchen = zone("Kitchen");
        tap(kitchen.findViewById(R.id.editZoneIcon));
        ((EditText) kitchen.findViewById(R.id.zoneNameEditText)).setText("Cookery");
        tap(kitchen.findViewById(R.id.okEditZoneIcon));
        idleUntil("the stand-in renamed it", () -> zoneInStandIn("Cookery") != null);
        // After the confirm, the header is back in its plain edit-mode look with the edit icon.
        assertTrue(kitchen.findViewById(R.id.editZoneIcon).isShown());
    }

    // HOME-10
    @Test
    public void administratorDeletesAZone() throws Exception {
        home();
        edit();
        tap(zone("Garden").findViewById(R.id.delZoneIcon));
        // Both conditions are needed: the state must lose the zone and the screen must stop
        // showing its name.
        idleUntil("the zone is gone", () -> zoneInStandIn("Garden") == null && text(root(), "Garden") == null);
    }

    // HOME-11
    @Test
    public void zoneMovesDown() throws Exception {
        home();
        edit();
        tap(zone("Living Room").findViewById(R.id.move_zone_down_button));
        // Kitchen coming before Living Room in the state's array means the two zones swapped
        // places.
        idleUntil("the stand-in's order", () -> zoneNamesInStandIn().indexOf("Kitchen") < zoneNamesInStandIn().indexOf("Living Room"));
    }

    // HOME-12
    @Test
    public void unitIsDraggedIntoAnotherZone() throws Exception {
        home();
        edit();
        // draggedItem is a process-wide static, so it is cleared first to prove that this long
        // press is what set it.
        Globals.draggedItem = null;
        longTap("Kitchen Light");
        assertNotNull(Globals.draggedItem);
        ZoneView from = zone("Kitchen"), to = zone("Bedroom");
        // The finger leaves the Kitchen and lets go over the Bedroom, as the system tells the zones.
        from.onDrag(from, drag(DragEvent.ACTION_DRAG_EXITED));
        to.onDrag(to, drag(DragEvent.ACTION_DRAG_ENTERED));
        to.onDrag(to, drag(DragEvent.ACTION_DROP));
        idleUntil("the unit is in the Bedroom", () -> {
            synchronized (server.cu) {
                for (JsonElement u : CentralUnit.array(zoneInStandIn("Bedroom"), "items"))
                    if ("Kitchen Light".equals(CentralUnit.string(u.getAsJsonObject(), "name")))
                        return true;
            }
            return false;
        });
    }

    static DragEvent drag(int action) {
        // Only the action is set; the event carries no coordinates or clip data.
        return DragEventBuilder.newBuilder().setAction(action).build();
    }

    // Back on the home from a device's details, the home is loaded again from the unit.
    @Test
    public void homeIsReloadedWhenShownAgain() throws Exception {
        registeredAdministrator();
        // Built through a controller so the test can pause and resume the same activity later.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        idleUntil("the home shows its units", () -> text(root(), "Ceiling Light") != null);
        synchronized (server.cu) {
            unitInStandIn(1, 1).addProperty("name", "Porch Light");
        }
        // Pausing and resuming the activity, as when coming back from the details screen, must
        // make it load the home again.
        controller.pause().resume();
        idle(1000);
        assertNotNull(text(root(), "Porch Light"));
    }

    // HOME-13
    @Test
    public void holidayBannerTurnsHolidayModeOff() throws Exception {
        synchronized (server.cu) {
            // The holiday flag is set before the home starts, so the very first load has to show
            // the banner.
            server.cu.cu().addProperty("holiday", true);
        }
        home();
        idleUntil("the banner", () -> home.findViewById(R.id.holidayPanel).isShown());
        tap(home.findViewById(R.id.turn_off_holiday_button));
        idleUntil("holiday off", () -> !server.cu.cu().get("holiday").getAsBoolean() && !home.findViewById(R.id.holidayPanel).isShown());
    }

    // HOME-14
    @Test
    public void addMenuStartsTheNewDeviceWizard() throws Exception {
        home();
        edit();
        tap(home.findViewById(R.id.homeEditAdd));
        View add = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.addSwitchButton);
        assertNotNull("the add popup", add);
        tap(add);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Edit", ((TextView) titleBar().findViewById(R.id.buttonEdit)).getText().toString());
    }

    // HOME-15
    @Test
    public void unitClockIsSynchronisedWhenPrompted() throws Exception {
        home();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        // The negative button of the clock prompt opens the PIN dialog; typing the PIN into it is
        // enough to send the request.
        tap(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
        Dialog pin = dialogShowing();
        assertNotNull("the PIN dialog", pin);
        ((EditText) pin.findViewById(R.id.pincodeHidenEditText)).setText("1234");
        idleUntil("the time updated", () -> "Time updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The assertion expects the request to leave a timeZone of 0 in the central unit's state.
        assertEquals(0, server.cu.cu().get("timeZone").getAsInt());
    }

    // HOME-16
    @Test
    public void administratorIsToldOfLosingTheRights() throws Exception {
        home();
        synchronized (server.cu) {
            // Only the first user's role changes in the server state; the app must notice it on a
            // later refresh, hence the 20 second passUntil.
            server.cu.users().get(0).getAsJsonObject().addProperty("role", "User");
        }
        passUntil("the rights message", 20, () -> dialogShowing() != null && text(dialogShowing().getWindow().getDecorView(),
                "You can't access the <<Home>> as Administrator, please restart and try access as User.") != null);
        assertEquals(com.norrizo.data.users.Role.User, Globals.currentUser.role);
    }

    // HOME-17
    @Test
    public void reconnectingIsShownWhileTheUnitIsAway() throws Exception {
        home();
        server.stop();
        passUntil("Reconnecting...", 60, () -> dialogShowing() != null && text(dialogShowing().getWindow().getDecorView(), "Reconnecting...") != null);
        Dialog lost = dialogShowing();
        // The restarted server reuses the same CentralUnit, so the state carries over the outage.
        server = CuServer.start(server.cu);
        // The wait is on the same dialog object seen during the outage, not on whichever dialog is
        // latest.
        passUntil("the message goes", 60, () -> !lost.isShowing());
    }

    // NTF-01
    @Test
    public void phoneRegistersItsPushToken() throws Exception {
        // Clearing the token first means the wait can only pass once a fresh token exists and
        // matches the first device of the first user.
        NorriZoApp.token = null;
        home();
        idleUntil("the stand-in holds the token", () -> {
            synchronized (server.cu) {
                JsonObject device = CentralUnit.array(server.cu.users().get(0).getAsJsonObject(), "devices").get(0).getAsJsonObject();
                return NorriZoApp.token != null && NorriZoApp.token.equals(CentralUnit.string(device, "token"));
            }
        });
    }

    // NTF-02
    @Test
    public void pushIsShownOverTheHome() throws Exception {
        home();
        FirebaseMessagingService.deliverMessage(RuntimeEnvironment.getApplication(), "Alarm", "Front Door opened", null);
        // The short idle lets the posted alert reach the screen before it is inspected.
        idle(300);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Alarm", shadowOf(alert).getTitle().toString());
        assertEquals("Front Door opened", shadowOf(alert).getMessage().toString());
    }

    /** Bob, a plain user with full rights in the Kitchen only, on his home screen. */
    void plainUsersHome() throws Exception {
        registeredPlainUser(2);
        home = launch(MainActivity.class, null);
        idleUntil("the home shows his units", () -> text(root(), "Kitchen Light") != null);
    }

    // A plain user's edit mode offers neither deleting nor moving a zone, also after a tap on its name.
    @Test
    public void plainUserNeitherDeletesNorMovesZones() throws Exception {
        plainUsersHome();
        edit();
        // The delete icon is checked again after the tap on the name, since that tap must not
        // bring it back.
        assertFalse(zone("Kitchen").findViewById(R.id.delZoneIcon).isShown());
        tap(root(), "Kitchen");
        assertFalse(zone("Kitchen").findViewById(R.id.delZoneIcon).isShown());
        assertFalse(zone("Kitchen").findViewById(R.id.move_zone_down_button).isShown());
    }

    EditText nameField() {
        // Returns the first shown zone name field in traversal order, or null when none is shown.
        for (View v : views(root()))
            if (v.getId() == R.id.zoneNameEditText && v.isShown())
                return (EditText) v;
        return null;
    }

    // The zone being renamed keeps its name field when it is moved.
    @Test
    public void zoneBeingRenamedMovesWithItsNameField() throws Exception {
        home();
        edit();
        ZoneView kitchen = zone("Kitchen");
        tap(kitchen.findViewById(R.id.editZoneIcon));
        tap(kitchen.findViewById(R.id.move_zone_down_button));
        // The field is captured before the move so the wait below can tell when the rows have been
        // rebuilt with new views.
        View old = kitchen.findViewById(R.id.zoneNameEditText);
        passUntil("the rows shown again", 10, () -> nameField() != old);
        assertEquals("Kitchen", nameField().getText().toString());
    }

    // Turned sideways, the home is built again.
    @Test
    public void homeIsBuiltAgainWhenTurned() throws Exception {
        registeredAdministrator();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        idle(1500);
        // recreate destroys and rebuilds the activity as a configuration change does; the idle
        // before it lets the first load settle.
        home = controller.recreate().get();
        idleUntil("the home shows its units", () -> text(root(), "Ceiling Light") != null);
    }

    // A location request that the system cancels answers with no results.
    @Test
    public void cancelledLocationRequestIsNoPermission() throws Exception {
        home();
        // Empty permission and result arrays are what the activity receives when the system
        // cancels the request.
        home.onRequestPermissionsResult(9683, new String[0], new int[0]);
        assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
    }
}
