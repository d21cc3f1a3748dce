package jobs.timers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;

import cu.CentralUnit;
import jobs.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** TMR-08: the menu's list of every timer of the home, with its toggle and its editors. */
@Config(qualifiers = "w360dp-h1200dp") // all five rows on the screen
public class MenuTimersTest extends AppTest {

    JsonObject alarmTimerInStandIn() {
        synchronized (server.cu) {
            JsonObject alarm = server.cu.state.getAsJsonObject("place").getAsJsonObject("alarm");
            return CentralUnit.array(alarm, "timers").size() == 0 ? null : CentralUnit.array(alarm, "timers").get(0).getAsJsonObject().deepCopy();
        }
    }

    /** The drawer's entry (its slide is drawn frame by frame, which this test does not do). */
    static View menuEntry(Activity home, String title) {
        for (View v : views(home.findViewById(R.id.menuDrawerListView)))
            if (v instanceof TextView && title.contentEquals(((TextView) v).getText()))
                return v;
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void seeAndManageAllTimersFromTheMenu() throws Exception {
        registeredAdministrator();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity home = controller.get();
        View root = home.getWindow().getDecorView();
        idleUntil("the home shows its units", () -> text(root, "Ceiling Light") != null);
        tap(home.findViewById(R.id.side_menu_button));
        tap(menuEntry(home, "Timers"));
        idleUntil("the timers of the home", () -> text(root, "18:30") != null);
        for (String time : new String[]{"07:00", "06:30", "08:30"})
            assertNotNull(time, text(root, time));
        assertNotNull(text(root, "Window Shutter"));

        // the alarm's timer, off in the stand-in, is turned on from its row
        View alarmRow = (View) text(root, "08:30").getParent().getParent().getParent();
        tap(alarmRow.findViewById(R.id.timerStatusPanel));
        idleUntil("the stand-in's alarm timer is on", () -> alarmTimerInStandIn().get("active").getAsBoolean());

        // a tap on the row opens its editor, which deletes it; back home, the list is read again
        tap(text(root, "08:30"));
        Activity edit = launchNext(home);
        assertNotNull(text(edit.getWindow().getDecorView(), "Edit timer"));
        tap(edit.getWindow().getDecorView(), "Delete timer");
        idleUntil("the timer editor closes", edit::isFinishing);
        assertNull(alarmTimerInStandIn());
        controller.pause().resume();
        idleUntil("the deleted timer's row is gone", () -> text(root, "08:30") == null);
        assertNotNull(text(root, "18:30"));
    }
}
