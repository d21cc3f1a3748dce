/*
 * Launches MainActivity against the AppTest server and counts GETA requests to observe
 * MainFragment's periodic refresh. The GETA handler is wrapped to count each call while still
 * answering from a CentralUnit built on the same server state. The test first waits for two
 * reloads. It then checks that edit mode stops the reloads and leaving it restarts them, and that
 * refreshTaskPause and refreshTaskResume do the same.
 */
package com.norrizo.client.menu;

import static org.junit.Assert.*;

import com.norrizo.client.MainActivity;

import cu.CentralUnit;
import jobs.AppTest;
import jobs.home.HomeTest;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** MainFragment's refresh task: GETA every few seconds on the home, none in edit mode or while paused. */
public class MainFragmentTest extends AppTest {

    static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time through HomeTest.passUntil, with a condition on the wall clock.
        HomeTest.passUntil("the time to pass", 60, () -> System.currentTimeMillis() >= end);
    }

    @Test
    public void homeReloadsOutsideEditModeAndWhileNotPaused() throws Exception {
        registeredAdministrator();
        AtomicInteger reloads = new AtomicInteger();
        // A CentralUnit built on the same state answers the wrapped request, so counting leaves
        // the reply unchanged.
        CentralUnit same = new CentralUnit(server.cu.state);
        server.cu.add("GETA", (p, u) -> {
            reloads.incrementAndGet();
            return same.handle("GETA" + p, u);
        });
        MainActivity home = launch(MainActivity.class, null);
        MainFragment main = (MainFragment) home.currentMainFragment;
        int first = reloads.get();
        HomeTest.passUntil("two reloads", 20, () -> reloads.get() >= first + 2);

        home.setEditState(true);
        // The first second lets a reload already under way arrive before the baseline is taken;
        // the next four seconds must then add none.
        pass(1000);
        int editing = reloads.get();
        pass(4000);
        assertEquals("no reload in edit mode", editing, reloads.get());
        home.setEditState(false);
        HomeTest.passUntil("reloads again", 20, () -> reloads.get() > editing);

        main.refreshTaskPause();
        // The same settle-then-count pattern is used for the paused state.
        pass(1000);
        int paused = reloads.get();
        pass(4000);
        assertEquals("no reload while paused", paused, reloads.get());
        main.refreshTaskResume();
        HomeTest.passUntil("reloads after resume", 20, () -> reloads.get() > paused);
    }
}
