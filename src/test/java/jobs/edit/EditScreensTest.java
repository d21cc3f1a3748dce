/*
 * Follows the editor out to the screens it opens: the edit form, which openForm reaches through
 * the edit button and launchNext, the icon picker inside that form, the replacement wizard, and
 * the Switches and Timed switch tabs. Each test acts as a user and then reads the result from
 * server.cu's state, either the unit's own fields through unitInStandIn or, for a move between
 * zones, the zone found by zoneOf.
 */
package jobs.edit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.norrizo.client.R;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.widgets.KeyboardView;

import cu.CentralUnit;

import org.junit.Test;

/** The jobs that go on from the editor to the edit form, the icon picker, the wizard and the other tabs. */
public class EditScreensTest extends EditorTest {

    /** The name of the zone that holds the unit in the stand-in. */
    private String zoneOf(int unitId, int type) {
        // Holds server.cu's lock while walking place.zones and their items, and returns the first
        // zone whose item matches both id and type.
        synchronized (server.cu) {
            for (JsonElement zone : CentralUnit.array(server.cu.state.getAsJsonObject("place"), "zones"))
                for (JsonElement item : CentralUnit.array(zone.getAsJsonObject(), "items"))
                    if (item.getAsJsonObject().get("unitId").getAsInt() == unitId && item.getAsJsonObject().get("type").getAsInt() == type)
                        return zone.getAsJsonObject().get("name").getAsString();
        }
        // Reached only when no zone holds the unit.
        return null;
    }

    private Activity openForm(String unitName) throws Exception {
        EditItemActivity editor = openEditor(unitName);
        tapId(root(editor), R.id.editUnitButton);
        Activity form = launchNext(editor);
        // Waits until the form's name field exists before handing the form back.
        idleUntil("the edit form", () -> form.findViewById(R.id.editName) != null);
        return form;
    }

    @Test
    public void renameAndMoveToAnotherZone() throws Exception { // EDIT-14
        Activity form = openForm("Reading Lamp");
        assertNotNull(text(root(form), "Edit switch"));
        type(form.findViewById(R.id.editName), "Desk Lamp");
        // Typing a zone name into the combo box moves the unit; zoneOf then finds it under
        // Bedroom.
        type(form.findViewById(R.id.comboBoxText), "Bedroom");
        tap(root(form), "Save");
        idleUntil("the form closed", form::isFinishing);
        assertEquals("Desk Lamp", unitInStandIn(1, 11).get("name").getAsString());
        assertEquals("Bedroom", zoneOf(1, 11));
    }

    @Test
    public void changeTheIcon() throws Exception { // EDIT-15
        Activity form = openForm("Reading Lamp");
        type(form.findViewById(R.id.editName), "Desk Lamp");
        tapId(root(form), R.id.unitItemIcon);
        idleUntil("the icon picker", () -> form.findViewById(R.id.iconsGridView) != null);
        AdapterView<?> icons = form.findViewById(R.id.iconsGridView);
        // Takes the last icon cell; its button's tag holds the icon index, and the check rules out
        // 3, so the stored iconIndex can only match the chosen icon.
        View cell = icons.getChildAt(icons.getChildCount() - 1);
        int chosen = (Integer) cell.findViewById(R.id.switchIconButton).getTag();
        assertNotEquals(3, chosen);
        tap(cell);
        // Back from the picker, the name typed before stays in the form.
        idleUntil("back on the form", () -> form.findViewById(R.id.editName) != null);
        assertEquals("Desk Lamp", ((TextView) form.findViewById(R.id.editName)).getText().toString());
        tap(root(form), "Save");
        idleUntil("the form closed", form::isFinishing);
        assertEquals(chosen, unitInStandIn(1, 11).get("iconIndex").getAsInt());
    }

    @Test
    public void replaceAFaultyModule() throws Exception { // EDIT-16
        synchronized (server.cu) {
            // pv is set under the server's lock before the form opens; after the replacement it
            // must read 0x0107.
            unitInStandIn(2, 16).addProperty("pv", 0x0105);
        }
        Activity form = openForm("Window Shutter");
        tap(root(form), "Replace unit");
        typePin("1234");
        Activity wizard = launchNext(form);
        idleUntil("the replaced message", () -> text(dialog(), "Successfully replaced: Window Shutter") != null);
        assertEquals(0x0107, unitInStandIn(2, 16).get("pv").getAsInt());
        tap(dialog(), "Continue");
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void editAScenariosMembers() throws Exception { // EDIT-17
        EditItemActivity editor = openEditor("Good Night");
        tap(root(editor), "Switches");
        android.widget.ListView list = editor.findViewById(R.id.switchesList);
        assertNotNull(text(list, "Window Shutter"));
        tapId(root(editor), R.id.editSwitchesButton);
        View grid = editor.findViewById(R.id.switchesGridView);
        tap(text(grid, "Patio Louvers"));
        tap(root(editor), "Save");
        // One member is added, so both the stored list and the tab's list must reach five.
        idleUntil("the CU holds five members", () -> unitInStandIn(103, 300).getAsJsonArray("controlledItems").size() == 5);
        idleUntil("the tab lists five members", () -> list.getCount() == 5);
        list.setSelection(4); // scrolled down to the last
        idle(300);
        assertNotNull(text(list, "Patio Louvers"));
    }

    @Test
    public void setTheTimedSwitchPeriodAndRunOnce() throws Exception { // EDIT-18
        EditItemActivity editor = openEditor("Extractor Fan");
        tap(root(editor), "Timed switch");
        KeyboardView keys = editor.findViewById(R.id.timedSwitchKeyboard);
        // The keyboard first shows the period stored for unit 8, type 25: 600 seconds.
        idleUntil("the CU's period shown", () -> keys.getTimerInSeconds() == 600);
        tapId(keys, R.id.t9_key_clear);
        // After clear, keys 1, 5, 0, 0 enter a new period; the test only needs it positive and not
        // 600, then checks that the same number is stored.
        for (int key : new int[]{R.id.t9_key_1, R.id.t9_key_5, R.id.t9_key_0, R.id.t9_key_0})
            tapId(keys, key);
        int period = keys.getTimerInSeconds();
        assertTrue(period > 0 && period != 600);
        tap(root(editor), "Set as default");
        idleUntil("the CU holds the period", () -> unitInStandIn(8, 25).get("timedDefault").getAsInt() == period);
        // Run once turns the unit on, to value 100, and closes the editor.
        tap(root(editor), "Run once now");
        idleUntil("the editor closed", editor::isFinishing);
        assertEquals(100, unitInStandIn(8, 25).get("value").getAsInt());
    }
}
