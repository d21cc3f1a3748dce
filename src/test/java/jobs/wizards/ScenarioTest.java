/*
 * Drives the scenario screens as the administrator's home shows them, then checks what was saved
 * for the new unit. The side-menu test lists the scenarios and opens one. The four wizard tests
 * start from the home's add menu and share nameKindAndIcon for the name and icon steps. They then
 * pick devices from the select step's grid, save, and read the new unit back by its two ids.
 * members flattens that unit's controlledItems so assertions can look each action up by unit and
 * type.
 */
package jobs.wizards;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrizo.client.editItem.EditItemActivity;

import org.junit.Test;

/** SCN-01..04: the scenarios list, and the scenario wizard from the home's "add" menu. */
public class ScenarioTest extends WizardTest {

    /** The first view with that text, shown or not (a closed drawer's rows, a list's rows). */
    static TextView anyText(View root, String text) {
        // Walks every view under root, hidden ones too, and compares text by content, so a styled
        // or spanned label still matches; returns null when nothing matches.
        for (View v : views(root))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                return (TextView) v;
        return null;
    }

    /** Lays out a grid or list so that its rows exist, as on a screen. */
    static void layOut(View list) {
        // Exact 1080 by 4000 specs give the adapter view a size; until measure and layout run it
        // creates no row views, so getChildAt and anyText would find nothing in it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        idle(100);
    }

    /** The name step, the icon step; leaves the wizard on the select step. */
    static void nameKindAndIcon(View w, String name, String zone, String kind) {
        // Waits for each step before touching it; the kind is then chosen by its label.
        idleUntil("the name step", () -> shown(w, "scenarioNameEditText"));
        type(w, "scenarioNameEditText", name);
        type(w, "scenarioLocation", zone);
        tap(w, kind);
        tap(byId(w, "nextButton"));
        idleUntil("the icon step", () -> shown(w, "iconsGridView"));
        View icons = byId(w, "iconsGridView");
        layOut(icons);
        // Tapping the first icon cell moves the wizard on by itself; no Next is pressed for the
        // icon step.
        tap(((android.view.ViewGroup) icons).getChildAt(0));
        idleUntil("the select step", () -> shown(w, "switchesGridView"));
        // Laid out here so that callers can find device rows in the grid by their names.
        layOut(byId(w, "switchesGridView"));
    }

    private JsonObject members(JsonObject unit) {
        JsonObject byName = new JsonObject();
        // Keys are unitId/type, so unit 6 of type 13 becomes "6/13", mapped to its operation; a
        // repeated key keeps the last operation.
        for (JsonElement m : unit.getAsJsonArray("controlledItems")) {
            JsonObject o = m.getAsJsonObject();
            byName.addProperty(o.get("unitId").getAsInt() + "/" + o.get("type").getAsInt(), o.get("operation").getAsInt());
        }
        return byName;
    }

    @Test
    public void theScenariosListShowsTheScenariosAndOpensOne() throws Exception {
        home();
        // SCN-01: the side menu's "Scenarios"
        tap(anyText(root(home), "Scenarios"));
        idleUntil("the list", () -> shown(root(home), "scenariosListView"));
        View list = byId(root(home), "scenariosListView");
        layOut(list);
        assertNotNull(anyText(list, "All Lights"));
        assertNotNull(anyText(list, "Good Night"));
        // A device name must not appear: the list holds scenarios only.
        assertNull(anyText(list, "Ceiling Light"));
        // SCN-04: a row opens the scenario
        tap(anyText(list, "Good Night"));
        Activity edit = launchNext(home);
        assertTrue(edit instanceof EditItemActivity);
        idleUntil("the scenario's screen", () -> text(root(edit), "Good Night") != null);
    }

    @Test
    public void aScenarioGetsAnActionForEachDevice() throws Exception {
        home();
        Activity wizard = fromAddMenu("addVirtualSwitchButton");
        View w = root(wizard);
        JsonElement stored = unitInStandIn(6, 13).get("value");
        // Read before the wizard runs; a unit with no value counts as 0, which is the operation
        // its action should keep.
        int kitchenLight = stored == null ? 0 : stored.getAsInt();
        nameKindAndIcon(w, "Movie Time", "Living Room", "Logic");
        tap(anyText(byId(w, "switchesGridView"), "Ceiling Light"));
        tap(anyText(byId(w, "switchesGridView"), "Kitchen Light"));
        tap(w, "Next");
        // SCN-02: the action step starts from each device's state; a tap turns a switch's action over
        idleUntil("the action step", () -> shown(w, "switchesList"));
        View list = byId(w, "switchesList");
        layOut(list);
        tap(anyText(list, "Ceiling Light"));
        tap(byId(w, "saveButton"));
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject unit = unitInStandIn(105, 300);
        assertEquals("Movie Time", unit.get("name").getAsString());
        JsonObject actions = members(unit);
        // Exactly the two picked devices; the tapped Ceiling Light (unit 1, type 1) ends at
        // operation 0, and the untouched Kitchen Light keeps the state read above.
        assertEquals(2, actions.size());
        assertEquals(0, actions.get("1/1").getAsInt());
        assertEquals(kitchenLight, actions.get("6/13").getAsInt());
    }

    @Test
    public void aGroupIsSavedFromTheSelectStep() throws Exception {
        home();
        Activity wizard = fromAddMenu("addVirtualSwitchButton");
        View w = root(wizard);
        nameKindAndIcon(w, "Downstairs", "Kitchen", "Group");
        tap(anyText(byId(w, "switchesGridView"), "Kitchen Light"));
        tap(anyText(byId(w, "switchesGridView"), "Extractor Fan"));
        // SCN-03: a group has no action step
        tap(w, "Save");
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject unit = unitInStandIn(105, 301);
        assertTrue(unit.get("isGroup").getAsBoolean());
        JsonObject members = members(unit);
        // Kitchen Light is 6/13 and Extractor Fan is 8/25 by the unitId/type keys that members
        // builds.
        assertTrue(members.has("6/13"));
        assertTrue(members.has("8/25"));
    }

    @Test
    public void aTwoWayVirtualSwitchControlsOneDevice() throws Exception {
        home();
        Activity wizard = fromAddMenu("addVirtualSwitchButton");
        View w = root(wizard);
        nameKindAndIcon(w, "Garden Two-way", "Garden", "Two-way");
        View grid = byId(w, "switchesGridView");
        tap(anyText(grid, "Garden Light"));
        tap(anyText(grid, "Kitchen Light"));
        tap(w, "Save");
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject unit = unitInStandIn(105, 301);
        assertTrue(unit.get("isTwoWaySelected").getAsBoolean());
        JsonObject members = members(unit);
        // Two devices were tapped but only one member remains, 6/13, the Kitchen Light tapped
        // second, so the later pick replaces the first.
        assertEquals(1, members.size());
        assertTrue(members.has("6/13"));
    }

    @Test
    public void aLouveredShutterGetsItsPositionAndTiltInAScenario() throws Exception {
        home();
        Activity wizard = fromAddMenu("addVirtualSwitchButton");
        View w = root(wizard);
        nameKindAndIcon(w, "Patio Shade", "Living Room", "Logic");
        tap(anyText(byId(w, "switchesGridView"), "Patio Louvers"));
        tap(w, "Next");
        idleUntil("the action step", () -> shown(w, "switchesList"));
        View list = byId(w, "switchesList");
        layOut(list);
        // LOU-03: the position and tilt dialog, from the louvers' state (tilt 40%); OK records them
        tap(anyText(list, "Patio Louvers"));
        idleUntil("the louvered dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        View d = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Max sets the position; each louveredDown tap moves the tilt from 40% by 10 points, 40 to
        // 50 to 60.
        tap(byId(d, "shutterMaxValueButton"));
        tap(byId(d, "louveredDown"));
        tap(byId(d, "louveredDown"));
        assertEquals("60%", ((TextView) byId(d, "louveredValue")).getText().toString());
        tap(byId(d, "louveredShutterOkButton"));
        tap(byId(w, "saveButton"));
        idleUntil("the wizard closed", wizard::isFinishing);
        // The operation packs tilt above position: 60 << 8 is 15360, and ORing 100 gives 15460 for
        // unit 3 of type 52.
        assertEquals((60 << 8) | 100, members(unitInStandIn(105, 300)).get("3/52").getAsInt());
    }
}
