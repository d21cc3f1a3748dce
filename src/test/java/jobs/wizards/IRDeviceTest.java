package jobs.wizards;

import static org.junit.Assert.*;
import static jobs.wizards.ScenarioTest.anyText;
import static jobs.wizards.ScenarioTest.layOut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.wizards.addird.IRActionManagerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** IR-01, IR-02: a new IR device from the "add" menu, and its commands. */
public class IRDeviceTest extends WizardTest {

    /**
     * For example, commands Power, Volume Up and Volume Down give Power,Volume Up,Volume Down. An
     * empty array gives an empty string, since the loop never runs.
     */
    private String names(int unitId) {
        StringBuilder b = new StringBuilder();
        JsonArray commands = unitInStandIn(unitId, 303).getAsJsonArray("irCmds");
        for (int i = 0; i < commands.size(); i++)
            b.append(i == 0 ? "" : ",").append(commands.get(i).getAsJsonObject().get("name").getAsString());
        return b.toString();
    }

    @Test
    public void anIRDeviceIsAddedOnItsSocketAndLearnsACommand() throws Exception {
        home();
        Activity wizard = fromAddMenu("addIRDeviceButton");
        View w = root(wizard);
        // IR-01: name and zone, icon, then the IR socket it sends through
        idleUntil("the name step", () -> shown(w, "irDeviceNameEditText"));
        type(w, "irDeviceNameEditText", "Bedroom TV");
        type(w, "irDeviceLocation", "Bedroom");
        tap(byId(w, "nextButton"));
        idleUntil("the icon step", () -> shown(w, "iconsGridView"));
        View icons = byId(w, "iconsGridView");
        // The grid is laid out so its children exist, and then the first icon is tapped.
        layOut(icons);
        tap(((ViewGroup) icons).getChildAt(0));
        idleUntil("the socket step", () -> shown(w, "switchesGridView"));
        View grid = byId(w, "switchesGridView");
        layOut(grid);
        // The socket is picked by its label, and Save is then tapped by its text.
        tap(anyText(grid, "TV Socket"));
        tap(w, "Save");
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject device = unitInStandIn(105, 303);
        assertEquals("Bedroom TV", device.get("name").getAsString());
        // With TV Socket chosen, the saved device must have pdid 4.
        assertEquals(4, device.get("pdid").getAsInt());
        // IR-02: the commands manager opens; Learn runs the learning wizard (LNIR, NIRC)
        Activity manager = launchNext(wizard);
        // Closing the wizard leads into the commands manager, and Learn then starts the learning
        // wizard over it.
        assertTrue(manager instanceof IRActionManagerActivity);
        tap(root(manager), "Learn a new command");
        Activity learn = launchNext(manager);
        View l = root(learn);
        tap(byId(l, "learnButton"));
        // The key has arrived when the screen shows this text, and only then is it named and
        // saved.
        idleUntil("the key received", () -> text(l, "Command received. Name it and save.") != null);
        type(l, "irCommandNameEditText", "Power");
        tap(byId(l, "saveButton"));
        idleUntil("the learning wizard closed", learn::isFinishing);
        // The new device's command list holds just Power.
        assertEquals("Power", names(105));
    }

    @Test
    public void theCommandsAreRenamedReorderedAndDeleted() throws Exception {
        home();
        // IR-02 from the TV's commands, as its details show them
        NorriZoApp.app.switchForAction = Globals.getUnitItem(101, 303);
        Activity manager = launch(IRActionManagerActivity.class, null);
        View m = root(manager);
        View list = byId(m, "irCommandsList");
        // Layout is redone inside the wait, because the rows arrive after the list was first
        // measured.
        idleUntil("the commands", () -> { layOut(list); return anyText(list, "Volume Down") != null; });
        tap(anyText(list, "Power"));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) views(rename.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.EditText).findFirst().get()).setText("On/Off");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Renaming keeps the order, so On/Off stays first.
        idleUntil("renamed", () -> names(101).equals("On/Off,Volume Up,Volume Down"));
        layOut(list);
        // Down on the first row swaps it with the second.
        tap(byId(((ViewGroup) list).getChildAt(0), "irCommandDownButton"));
        idleUntil("moved", () -> names(101).equals("Volume Up,On/Off,Volume Down"));
        layOut(list);
        // Delete on the third row, Volume Down, asks for confirmation, and the positive button
        // confirms it.
        tap(byId(((ViewGroup) list).getChildAt(2), "irCommandDeleteButton"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("deleted", () -> names(101).equals("Volume Up,On/Off"));
        layOut(list);
        // The list is laid out again so that the deleted row is checked against the refreshed
        // children.
        assertNull(anyText(list, "Volume Down"));
    }
}
