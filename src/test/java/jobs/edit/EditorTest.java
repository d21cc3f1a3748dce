package jobs.edit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrizo.client.MainActivity;
import com.norrizo.client.editItem.EditItemActivity;

import jobs.AppTest;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The way into the editor that the edit jobs share: the home grid, a long press on a unit. */
public abstract class EditorTest extends AppTest {
    protected Activity home;

    /** Technician mode and DEBUG_TECH are process-wide flags; each test starts without them. */
    @org.junit.Before
    public void plainMode() throws Exception {
        com.norrizo.client.Globals.techMode = false;
        com.norrizo.client.Globals.DEBUG_TECH = false;
    }

    /** Registers as administrator, opens the home grid and long-presses the named unit's cell. */
    protected EditItemActivity openEditor(String unitName) throws Exception {
        registeredAdministrator();
        org.robolectric.android.controller.ActivityController<MainActivity> homeController =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        home = homeController.get();
        idle(1500);
        android.widget.ListView zones = home.findViewById(com.norrizo.client.R.id.homeZonesList);
        idleUntil("the home shows its zones", () -> zones.getCount() > 0);
        // A person scrolls the zones down to the unit's zone.
        for (int i = 0; text(root(home), unitName) == null && i < zones.getCount(); i++) {
            zones.setSelection(i);
            idle(300);
        }
        assertNotNull("no cell " + unitName, text(root(home), unitName));
        longTap(text(root(home), unitName));
        homeController.pause(); // the editor comes over the home, as on the phone
        EditItemActivity editor = (EditItemActivity) launchNext(home);
        idleUntil("the details tab", () -> editor.findViewById(com.norrizo.client.R.id.unitItemName) != null);
        return editor;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A long press on the grid cell holding the view. */
    protected static void longTap(View view) {
        View v = view;
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> grid = (AdapterView<?>) v.getParent();
        int position = grid.getPositionForView(v);
        grid.getOnItemLongClickListener().onItemLongClick(grid, v, position, grid.getItemIdAtPosition(position));
        idle(300);
    }

    /** The dialog shown last, its window's views. */
    protected static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Taps the option with that label in the list dialog shown last, scrolling to it. */
    protected static void pick(String label) {
        androidx.recyclerview.widget.RecyclerView list = dialog().findViewById(com.norrizo.client.R.id.listSelectionListView);
        for (int i = 0; text(dialog(), label) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
        }
        tap(dialog(), label);
    }

    protected static void type(TextView field, String text) {
        field.setText(text);
        idle(300);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the PIN code into the PIN dialog shown last. */
    protected static void typePin(String pin) {
        type((TextView) dialog().findViewById(com.norrizo.client.R.id.pincodeHidenEditText), pin);
    }

    /** Taps the "change" value of one row of the details tab. */
    protected static void tapRow(View root, int rowId) {
        tap(root.findViewById(rowId).findViewById(com.norrizo.client.R.id.change_value_textview));
    }

    protected static void tapId(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        tap(v);
    }
}
