package jobs.users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.protocol.users.CreateUserResponse;
import com.norrizo.client.cuInterface.protocol.users.UserParams;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;

import cu.CentralUnit;
import jobs.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** The users jobs' common steps: the users menu, a user's details, and the stand-in's users. */
public abstract class UsersJob extends AppTest {
    protected Activity home;

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** MainActivity, side menu → Users. */
    protected void usersInSideMenu() {
        startHome();
        tap(home.findViewById(R.id.side_menu_button));
        View w = root(home);
        Bitmap frame = Bitmap.createBitmap(Math.max(1, w.getWidth()), Math.max(1, w.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawn as a screen draws it, so the drawer slides open.
        idleUntil("the side menu", () -> {
            w.draw(new Canvas(frame));
            return text(w, "Users") != null;
        });
        tap(w, "Users");
    }

    /** An administrator's side menu → Users: the users list, filled from the unit. */
    protected View openUsers() {
        usersInSideMenu();
        idleUntil("the users list", () -> home.findViewById(R.id.usersListView) != null
                && ((android.widget.ListView) home.findViewById(R.id.usersListView)).getCount() > 0);
        return root(home);
    }

    /** From the users list, the details of the user with that name. */
    protected Activity openDetails(String name) throws Exception {
        View list = openUsers();
        idleUntil("the row of " + name, () -> text(list, name) != null);
        tap(list, name);
        return over(home);
    }

    protected ActivityController<MainActivity> homeController;

    /** The app's main screen, as the launcher leaves it after the splash. */
    protected void startHome() {
        homeController = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeController.get();
        idle(1500);
    }

    /** What home started, over it: home pauses as on a phone (and stops hearing the PIN dialog). */
    protected Activity over(Activity below) throws Exception {
        if (below == home)
            homeController.pause();
        return launchNext(below);
    }

    /** A user the administrator made (CUSR, as the add-user wizard sends it). */
    protected CreateUserResponse addUser(String name, String email, Role role) throws Exception {
        Reply r = call(h -> CuInterface.createNewUser(new UserParams(new NorriZoUser(name, email, role)), h));
        assertFalse(String.valueOf(r.response), r.error);
        return (CreateUserResponse) r.response;
    }

    /** A registered phone of that user in the stand-in (id returned). */
    protected int giveDevice(String email, String deviceName) {
        synchronized (server.cu) {
            JsonObject device = new JsonObject();
            int id = server.cu.nextId("nextDeviceId", 1);
            device.addProperty("id", id);
            device.addProperty("name", deviceName);
            device.addProperty("userEmail", email);
            device.addProperty("certificate", "none-" + id);
            CentralUnit.array(standInUser(email), "devices").add(device);
            return id;
        }
    }

    protected JsonObject standInUser(String email) {
        synchronized (server.cu) {
            return server.cu.userByEmail(email);
        }
    }

    protected JsonArray standInUsers() {
        synchronized (server.cu) {
            return server.cu.users().deepCopy();
        }
    }

    /** The texts a dialog shows, for assertion messages. */
    protected static String shown(android.app.Dialog dialog) {
        StringBuilder all = new StringBuilder();
        if (dialog != null)
            for (View v : views(dialog.getWindow().getDecorView()))
                if (v instanceof TextView && v.isShown())
                    all.append('"').append(((TextView) v).getText()).append("\" ");
        return all.toString();
    }

    /** The shown dialog that shows that text (else null); the home's own alerts are left aside. */
    protected static android.app.Dialog dialogWith(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && text(d.getWindow().getDecorView(), text) != null)
                return d;
        return null;
    }

    protected static TextView byId(Activity a, int id) {
        TextView v = a.findViewById(id);
        assertNotNull(v);
        return v;
    }
}
