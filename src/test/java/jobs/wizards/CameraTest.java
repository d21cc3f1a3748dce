package jobs.wizards;

import static org.junit.Assert.*;
import static jobs.wizards.ScenarioTest.anyText;
import static jobs.wizards.ScenarioTest.layOut;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** CAM-01..05: adding an IP camera from the home's "add" menu (CAM-06, watching, has no screen). */
public class CameraTest extends WizardTest {

    /** CAM-01/02: the cameras the unit finds (CDSC), less those already added. */
    private Dialog discovered() throws Exception {
        // The camera list appears as a dialog over home, and it is returned once the latest dialog
        // is showing.
        home();
        inAddMenu("addCameraDeviceButton");
        idleUntil("the cameras found", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void credentials(View w, String user) {
        // Waits for the credentials step, types the username and password, then saves; the caller
        // waits for the wizard to finish.
        idleUntil("the credentials step", () -> shown(w, "cameraUsernameEditText"));
        type(w, "cameraUsernameEditText", user);
        type(w, "cameraPasswordEditText", "secret");
        tap(byId(w, "saveButton"));
    }

    @Test
    public void aDiscoveredCameraIsNamedAndAdded() throws Exception {
        Dialog dialog = discovered();
        View list = byId(dialog.getWindow().getDecorView(), "cameraListView");
        // The list is laid out by hand, so its rows exist as child views that can be searched by
        // text.
        layOut(list);
        // A camera that is already a unit must be absent from the list.
        assertNull("already a camera unit", anyText(list, "Gate Cam"));
        // CAM-03: pick one
        tap(anyText(list, "Nursery Cam"));
        // Picking a camera starts the wizard from home.
        Activity wizard = launchNext(home);
        View w = root(wizard);
        // CAM-04: its name comes from the camera; the external address is for custom cameras only
        idleUntil("the name step", () -> shown(w, "cameraNameEditText"));
        assertEquals("Nursery Cam", ((EditText) byId(w, "cameraNameEditText")).getText().toString());
        assertFalse(shown(w, "cameraExternalIpEditText"));
        type(w, "cameraLocation", "Bedroom");
        tap(byId(w, "nextButton"));
        // CAM-05: credentials, then NEWU and back home
        credentials(w, "admin");
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject camera = unitInStandIn(105, 304);
        assertEquals("Nursery Cam", camera.get("name").getAsString());
        assertEquals("192.168.1.61", camera.get("localIp").getAsString());
        assertEquals("admin", camera.get("username").getAsString());
        // After the wizard, the next activity started is the home screen.
        assertTrue(launchNext(wizard) instanceof MainActivity);
    }

    @Test
    public void aCameraAddedByHandNeedsItsExternalAddress() throws Exception {
        Dialog dialog = discovered();
        tap(byId(dialog.getWindow().getDecorView(), "addCustomCameraButton"));
        Activity wizard = launchNext(home);
        View w = root(wizard);
        // For a custom camera, the external address field is shown on the name step.
        idleUntil("the name step", () -> shown(w, "cameraExternalIpEditText"));
        type(w, "cameraNameEditText", "Porch Cam");
        type(w, "cameraLocation", "Garden");
        // The first number of this address is above 255, so it must be refused: Next leaves an
        // error on the field and the step does not change.
        type(w, "cameraExternalIpEditText", "300.1.2.3");
        type(w, "cameraExternalPortEditText", "8081");
        tap(byId(w, "nextButton"));
        assertNotNull(((EditText) byId(w, "cameraExternalIpEditText")).getError());
        // With a valid address, Next moves on to the credentials step.
        type(w, "cameraExternalIpEditText", "203.0.113.7");
        tap(byId(w, "nextButton"));
        credentials(w, "guest");
        idleUntil("the wizard closed", wizard::isFinishing);
        JsonObject camera = unitInStandIn(105, 304);
        // The unit is flagged as custom and keeps the external address and port that were typed
        // in.
        assertTrue(camera.get("isCustom").getAsBoolean());
        assertEquals("203.0.113.7", camera.get("externalIp").getAsString());
        assertEquals(8081, camera.get("externalPort").getAsInt());
    }
}
