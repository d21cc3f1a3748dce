package jobs.settings;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.norrizo.client.MainActivity;
import com.norrizo.client.R;

import jobs.AppTest;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings area's jobs start from the side menu of the home screen, as the user goes. */
public abstract class MenuTest extends AppTest {
    protected Activity main;

    /** Registered as the administrator, the home screen up, then the side menu's item tapped. */
    protected View open(String menuItem) throws Exception {
        registeredAdministrator();
        return openRegistered(menuItem);
    }

    /** The home screen, once registered, then the side menu's item tapped. */
    protected View openRegistered(String menuItem) {
        main = launch(MainActivity.class, null);
        idleUntil("the home shows its units", () -> text(root(), "Ceiling Light") != null);
        tap(main.findViewById(R.id.side_menu_button));
        View menu = main.findViewById(R.id.menuDrawerListView);
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root().getWidth()), Math.max(1, root().getHeight()), Bitmap.Config.ARGB_8888);
        idleUntil("the side menu", () -> {
            root().draw(new Canvas(frame));
            return text(menu, menuItem) != null;
        });
        tap(menu, menuItem);
        idle(500);
        return root();
    }

    protected View root() {
        return main.getWindow().getDecorView();
    }

    protected View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getWindow().getDecorView();
    }

    protected static void type(View field, String text) {
        ((EditText) field).setText(text);
        idle(100);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
