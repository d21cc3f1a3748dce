package com.norrizo.client.sensors;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norrizo.client.MainActivity;
import com.norrizo.client.R;

import jobs.AppTest;

import org.junit.Test;

public class SensorButtonsTest extends AppTest {
    /** A reply the app cannot read: the Home button goes back to what the unit holds (disarmed). */
    @Test
    public void anUnreadableReplyShowsTheUnitsModeAgain() throws Exception {
        registeredAdministrator();
        Activity main = launch(MainActivity.class, null);
        View root = main.getWindow().getDecorView();
        idleUntil("the Sensors tab", () -> text(root, "Sensors") != null);
        tap(root, "Sensors");
        idleUntil("the sensors show", () -> text(root, "Front Door") != null);
        // The periodic reload paused: only the reply's own reload can show the unit's mode again.
        ((com.norrizo.client.menu.MainFragment) ((MainActivity) main).currentMainFragment).refreshTaskPause();
        synchronized (server.cu) {
            server.cu.add("UNOP", (p, u) -> "<busy>");
        }
        TextView home = null;
        for (View v : views(root))
            if (v.getId() == R.id.button && v.isShown())
                home = (TextView) v;
        tap(home);
        TextView button = home;
        idleUntil("the Home button shows disarmed", () -> button.getCurrentTextColor() == 0xFF000000);
    }
}
