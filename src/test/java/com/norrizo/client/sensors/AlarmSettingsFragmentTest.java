/*
 * Checks that EditSensorActivity's alarm settings still load and save when the unit answers GUSL
 * with an error. The test registers an administrator, adds one subscriber and a failing GUSL
 * handler on the server's unit, opens the screen, edits the delay and saves. The saved state must
 * hold the new delay while the other delay and the subscriber list stay as they were.
 */
package com.norrizo.client.sensors;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norrizo.client.R;

import jobs.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlarmSettingsFragmentTest extends AppTest {
    /** Without the users list (GUSL fails), the settings still load and save, keeping the subscribers. */
    @Test
    public void settingsLoadAndSaveWithoutTheUsersList() throws Exception {
        registeredAdministrator();
        // The server's unit state is changed and read only inside its lock, both here and after
        // the save.
        synchronized (server.cu) {
            server.cu.state.getAsJsonObject("alarmSettings").getAsJsonArray("subscribers").add("admin@home.example");
            server.cu.add("GUSL", (p, u) -> "error:busy");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSensorActivity.class).putExtra("name", "Settings");
        Activity settings = launch(EditSensorActivity.class, intent);
        View screen = settings.getWindow().getDecorView();
        EditText activation = screen.findViewById(R.id.activationDelay);
        // Waiting for the field to read 30 proves the load finished; the 5 typed next is saved as
        // 5000 ms.
        idleUntil("the settings load", () -> "30".equals(activation.getText().toString()));
        activation.setText("5");
        tap(screen, "Save");
        idleUntil("the settings close", settings::isFinishing);
        synchronized (server.cu) {
            JsonObject saved = server.cu.state.getAsJsonObject("alarmSettings");
            assertEquals(5000, saved.get("activationTimeout").getAsInt());
            assertEquals(30000, saved.get("alarmTriggerDelay").getAsInt());
            assertEquals("[\"admin@home.example\"]", saved.get("subscribers").toString());
        }
    }
}
