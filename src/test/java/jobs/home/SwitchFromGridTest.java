/*
 * Checks that a plain tap on a unit's grid cell changes that unit's value in the server state.
 */
package jobs.home;

import static org.junit.Assert.*;

import android.app.Activity;

import com.norrizo.client.MainActivity;

import jobs.AppTest;

import org.junit.Test;

public class SwitchFromGridTest extends AppTest {
    @Test
    public void tapOnAUnitSwitchesIt() throws Exception {
        registeredAdministrator();
        Activity home = launch(MainActivity.class, null);
        idleUntil("the home shows its units", () -> text(home.getWindow().getDecorView(), "Ceiling Light") != null);
        // The value before the tap is kept, so any change at all counts as the switch.
        int before = unitInStandIn(1, 1).get("value").getAsInt();
        tap(home.getWindow().getDecorView(), "Ceiling Light");
        idleUntil("the unit switched", () -> unitInStandIn(1, 1).get("value").getAsInt() != before);
    }
}
