package jobs.wizards;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrizo.client.MainActivity;
import com.norrizo.client.widgets.ComboBox;
import com.norrizo.client.widgets.PopupHelper;

import cu.CentralUnit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jobs.AppTest;

/** Steps the wizard jobs share: the home as the administrator sees it, its "add" menu, fields. */
public abstract class WizardTest extends AppTest {
    protected Activity home;

    protected Activity home() throws Exception {
        registeredAdministrator();
        home = launch(MainActivity.class, null);
        idleUntil("the home shows its units", () -> text(root(home), "Ceiling Light") != null);
        return home;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The view with that id name under root (shown or not), or fails. */
    protected static View byId(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View v = root.findViewById(id);
        assertNotNull("no view #" + name, v);
        return v;
    }

    protected static boolean shown(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    /** Types into an edit field or a zone box, as a person does. */
    protected static void type(View root, String id, String value) {
        View v = byId(root, id);
        if (v instanceof ComboBox)
            ((ComboBox) v).setText(value);
        else
            ((EditText) v).setText(value);
    }

    /** Opens the home's "add" menu and taps one of its buttons; returns the wizard it starts. */
    protected Activity fromAddMenu(String button) throws Exception {
        inAddMenu(button);
        return launchNext(home);
    }

    /** Opens the home's "add" menu and taps one of its buttons. */
    protected void inAddMenu(String button) throws Exception {
        tap(byId(root(home), "homeEditAdd"));
        java.lang.reflect.Field f = PopupHelper.class.getDeclaredField("addSwitchPopupWindow");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(null);
        assertNotNull("no add menu", popup);
        tap(byId(popup.getContentView(), button));
    }

    /** What a screen shows, for failure messages. */
    protected static String screen(View root) {
        StringBuilder b = new StringBuilder();
        for (View v : views(root))
            if (v instanceof TextView && v.isShown())
                b.append('[').append(((TextView) v).getText()).append(']');
        return b.toString();
    }

    /** Puts a module in radio range, first in the stand-in's queue of modules to pair; returns it, as the stand-in holds it. */
    protected JsonObject moduleInRange(int type, int rssi) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("rssiEu", rssi);
        m.addProperty("rssiAp", rssi);
        m.addProperty("pv", 263);
        synchronized (server.cu) {
            JsonArray queue = CentralUnit.array(server.cu.state.getAsJsonObject("place"), "newModules");
            JsonArray rest = queue.deepCopy();
            while (queue.size() > 0) queue.remove(0);
            queue.add(m);
            queue.addAll(rest);
        }
        return m;
    }

    /** The payloads of the requests with that code the stand-in gets from now on. */
    @SuppressWarnings("unchecked")
    protected List<String> sent(String code) throws Exception {
        java.lang.reflect.Field f = CentralUnit.class.getDeclaredField("commands");
        f.setAccessible(true);
        CentralUnit.Command original = ((Map<String, CentralUnit.Command>) f.get(server.cu)).get(code);
        List<String> seen = new CopyOnWriteArrayList<>();
        server.cu.add(code, (p, u) -> {
            seen.add(p);
            return original.run(p, u);
        });
        return seen;
    }
}
