/*
 * Drives the side menu's Status, About and Technician screens through the inherited helpers (open,
 * tap, idleUntil, text) and checks what each screen shows against the test unit's data. The about
 * helper waits until the About list holds its "Home" row, and scrollDown makes the list's later
 * rows exist before they are searched. The technician test turns on a static flag, which the
 * @After method turns off again after every test.
 */
package jobs.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;

import org.junit.After;
import org.junit.Test;

/** STS-01, ABT-01, ABT-02 and TEC-01: the side menu's Status, About and (technician mode) Technician. */
public class StatusAboutTechJobsTest extends MenuTest {
    /**
     * Globals.DEBUG_TECH is static, so it outlives a test; without this reset, a test that sets it
     * would leave it set for every test that runs after it.
     */
    @After
    public void technicianModeOff() {
        Globals.DEBUG_TECH = false;
    }

    /**
     * Waits for the "Home" row and not only for the list, because the list can exist before its
     * rows are filled; the list is then looked up again and returned.
     */
    private ListView about() throws Exception {
        open("About");
        idleUntil("the information", () -> main.findViewById(R.id.aboutList) != null
                && text(main.findViewById(R.id.aboutList), "Home") != null);
        return main.findViewById(R.id.aboutList);
    }

    /** As a finger does, to the list's end. */
    private void scrollDown(ListView list) {
        // Selecting the last item moves the list to its end, but a ListView builds rows only when
        // it is laid out and drawn, so the whole window is drawn into a throwaway bitmap.
        list.setSelection(list.getCount() - 1);
        // Math.max(1, …) keeps the bitmap at least 1×1 while the root has no size yet, because
        // createBitmap rejects a width or height of zero.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root().getWidth()), Math.max(1, root().getHeight()), Bitmap.Config.ARGB_8888);
        root().draw(new Canvas(frame));
        idle(300);
    }

    /** STS-01 */
    @Test
    public void everyDevicesHealth() throws Exception {
        View s = open("Status");
        // Waits for a known device row before tapping Faults, so the tap lands on a list that has
        // loaded.
        idleUntil("the status rows", () -> main.findViewById(R.id.switchesStatusList) != null
                && text(main.findViewById(R.id.switchesStatusList), "Ceiling Light") != null);
        tap(s, "Faults");
        // After Faults the tree can hold more than one view with the status list's id; the one
        // with exactly one row is taken as the faults list, and if none matches it stays null and
        // the assertion below fails with its message.
        ListView faults = null;
        for (View v : views(s))
            if (v.getId() == R.id.switchesStatusList && ((ListView) v).getCount() == 1)
                faults = (ListView) v;
        assertNotNull("a list of one faulty unit", faults);
        assertNotNull(text(faults, "Garden Light"));
        assertNotNull(text(faults, "Garden"));
    }

    /** ABT-01 */
    @Test
    public void appUnitAndNetworkInformation() throws Exception {
        ListView about = about();
        // These values are in the rows that show without scrolling; the MAC and Support rows
        // appear only after scrollDown.
        for (String shown : new String[]{"1", "Home", "v2.0", "2.3", "127.0.0.1:23789"})
            assertNotNull(shown, text(about, shown));
        scrollDown(about);
        for (String shown : new String[]{"02:00:00:00:00:01", "Support"})
            assertNotNull(shown, text(about, shown));
    }

    /** ABT-02 */
    @Test
    public void emailSupport() throws Exception {
        ListView about = about();
        scrollDown(about);
        tap(about, "Support");
        // The Support row starts a chooser that wraps the mail intent; getNextStartedActivity
        // takes the chooser from Robolectric's record of started activities, and EXTRA_INTENT
        // holds the mail itself.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** TEC-01 */
    @Test
    public void technicianTools() throws Exception {
        // Set before the menu opens, so that the Technician entry is there to open.
        Globals.DEBUG_TECH = true;
        View t = open("Technician");
        TextView output = main.findViewById(R.id.techOutputTextView);
        type(main.findViewById(R.id.techCommandEditText), "zones");
        tap(main.findViewById(R.id.techSendButton));
        // Each step waits on the output text, because the terminal's answer arrives asynchronously
        // from the test server.
        idleUntil("the terminal's answer", () -> output.getText().toString().contains("Living Room"));
        tap(main.findViewById(R.id.techApVersionButton));
        idleUntil("the AP version", () -> output.getText().toString().contains("AP version: 2.3"));
        tap(main.findViewById(R.id.techGatherStatsSwitch));
        // The switch is checked on the server's state, where has() guards against the key not
        // existing yet.
        idleUntil("gathering on", () -> server.cu.state.has("gatherStats") && server.cu.state.get("gatherStats").getAsBoolean());
    }
}
