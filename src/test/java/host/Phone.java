// The phone the app runs on, under Robolectric (started by Start): its screen, touch, Wi-Fi and push
// service, and no more. Wi-Fi is on loopback, so the app's discovery broadcast (127.255.255.255)
// reaches the central unit's stand-in. It launches the app's launcher, then reads one command a line
// from standard input and after each prints what the screen shows:
//   tap T | longtap T | drag T T | scroll T [up] | type T TEXT | back | wait SECONDS | push TITLE | BODY | k=v; k=v | shot FILE.png
//   | screen | unit off | unit on | network away | network home | quit — T is a view's id (#name) or its text, hint or description (exact, else part of
//   it), optionally followed by [n] for the n-th such view; in "type" a T with blanks is quoted.
// The activities the app starts are launched here (Robolectric only records them), so the screen is
// the top activity with the dialogs and popups over it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.norrizo.client.splash.SplashWelcomeActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    /** After a command the screen counts as settled once unchanged this long (ms, real time)... */
    static final long QUIET = 1500, SETTLE = 20000, FIND = 15000;
    static final String EOF = new String("end of input"); // compared by identity

    /** One launched activity: its controller, the intent that started it, how far it is in its life. */
    static class Screen {
        static final int STOPPED = 1, PAUSED = 2, RESUMED = 3;
        ActivityController<? extends Activity> c;
        Intent intent;
        int state = RESUMED;

        void pause() {
            if (state == RESUMED) c.pause();
            state = Math.min(state, PAUSED);
        }

        void stop() {
            pause();
            if (state == PAUSED) c.stop();
            state = STOPPED;
        }
    }

    final Clock clock = Clock.systemUTC(); // real time; System's clocks may be Robolectric's
    final List<Screen> stack = new ArrayList<>();
    Application app;
    long lastStep;
    int toastsShown;
    ShadowActivity.PermissionsRequest answered;
    Bitmap frame;

    @Test
    public void use() throws Exception {
        if (System.getProperty("host.log") != null) ShadowLog.stream = System.err;
        app = RuntimeEnvironment.getApplication();
        wifiOnLoopback();
        // The phone knows where it is (a fix in Paris), as after any use of its maps.
        LocationManager places = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(places).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        lastStep = clock.millis();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashWelcomeActivity.class));
        settle();
        show();
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) { step(); continue; } // the phone lives on between commands
            if (line == EOF || line.trim().equals("quit")) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (IllegalArgumentException e) {
                System.out.println("(" + e.getMessage() + ")");
            } catch (Exception e) {
                System.out.println("(" + e + ")");
            }
            settle();
            show();
        }
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": touch(await(rest), false); break;
            case "longtap": touch(await(rest), true); break;
            case "drag": {
                Matcher m = Pattern.compile("(\"[^\"]*\"|\\S+)\\s+(.+)").matcher(rest);
                if (!m.matches()) throw new IllegalArgumentException("drag FROM TO");
                drag(await(m.group(1).replace("\"", "")), m.group(2).replace("\"", ""));
                break;
            }
            case "scroll": {
                Matcher m = Pattern.compile("(.+?)(\\s+up)?").matcher(rest);
                if (!m.matches()) throw new IllegalArgumentException("scroll T [up]");
                swipe(await(m.group(1).replace("\"", "")), m.group(2) == null);
                break;
            }
            case "type": {
                Matcher m = Pattern.compile("(\"[^\"]*\"|\\S+)\\s?(.*)").matcher(rest);
                if (!m.matches()) throw new IllegalArgumentException("type FIELD TEXT");
                View v = await(m.group(1).replace("\"", ""));
                if (!(v instanceof EditText)) throw new IllegalArgumentException(describe(v) + " takes no text");
                String text = m.group(2).matches("\".*\"") ? m.group(2).substring(1, m.group(2).length() - 1) : m.group(2);
                v.requestFocus();
                ((EditText) v).setText(text);
                ((EditText) v).setSelection(text.length());
                break;
            }
            case "back": back(); break;
            case "wait": run(Math.round(Double.parseDouble(rest) * 1000)); break;
            case "push": push(rest.split("\\|", 3)); break;
            case "shot": shot(rest); break;
            case "screen": break;
            case "unit": case "network":
                if (!rest.matches(w[0].equals("unit") ? "on|off" : "away|home")) throw new IllegalArgumentException(w[0] + "?");
                ((java.util.function.Consumer<String>) System.getProperties().get("host.unit")).accept(rest);
                break;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    // ---- Wi-Fi, permissions and push -----------------------------------------------------------

    void wifiOnLoopback() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first byte lowest
        dhcp.netmask = 0x000000FF;   // 255.0.0.0: broadcast 127.255.255.255
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("loopback");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** A permission request of the top activity is answered as a person tapping Allow. */
    void answerPermissions() {
        Activity a = top() != null ? top().c.get() : null;
        ShadowActivity.PermissionsRequest r = a != null ? shadowOf(a).getLastRequestedPermission() : null;
        if (r == null || r == answered) return;
        answered = r;
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        System.out.println("(the app asks for " + r.requestedPermissions.length + " permissions: Allow)");
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
    }

    /** push TITLE | BODY | key=value; key=value — delivered off the main thread, as a push arrives. */
    void push(String[] p) throws Exception {
        Map<String, String> data = new HashMap<>();
        if (p.length > 2) {
            for (String kv : p[2].split(";")) {
                String[] e = kv.split("=", 2);
                if (e.length == 2) data.put(e[0].trim(), e[1].trim());
            }
        }
        String title = p[0].trim().isEmpty() ? null : p[0].trim();
        String body = p.length > 1 && !p[1].trim().isEmpty() ? p[1].trim() : null;
        Thread t = new Thread(() -> FirebaseMessagingService.deliverMessage(app, title, body, data));
        t.start();
        t.join();
    }

    // ---- activities ------------------------------------------------------------------------------

    Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("(the app opened " + intent + ": nothing here handles it)");
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        log("launch " + intent);
        // As on a phone: the one below pauses, the new one starts, then the one below stops and
        // those its flags clear end.
        int flags = intent.getFlags(), keep = stack.size();
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.get(i).c.get().getClass() == cls;
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || clearTop) keep = i;
        }
        Screen below = top();
        if (below != null) below.pause();
        Screen s = new Screen();
        s.intent = intent;
        s.c = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) below.stop();
        while (stack.size() > keep) close(stack.size() - 1, false);
        stack.add(s);
    }

    /** Ends the activity at index i; the one uncovered gets its result and, if asked, comes back. */
    void close(int i, boolean uncover) {
        Screen s = stack.remove(i);
        Activity a = s.c.get();
        log("close " + a.getClass().getSimpleName() + (uncover ? "" : " (cleared)"));
        if (!a.isDestroyed()) {
            s.stop();
            s.c.destroy();
        }
        Screen under = top();
        if (!uncover || i != stack.size() || under == null || under.state == Screen.RESUMED) return;
        try {
            shadowOf(under.c.get()).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
        }
        if (under.state == Screen.STOPPED) under.c.restart();
        under.c.resume();
        under.state = Screen.RESUMED;
    }

    /** Launches what the app started and ends what it finished. */
    void manageActivities() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
                { changed = true; continue; } // answered by answerPermissions
            if (next != null) {
                launch(next);
                changed = true;
                continue;
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                Activity a = stack.get(i).c.get();
                if (a.isFinishing() || a.isDestroyed()) {
                    close(i, true);
                    changed = true;
                }
            }
        }
        answerPermissions();
    }

    static void log(String text) {
        if (System.getProperty("host.log") != null) System.err.println("[host] " + text);
    }

    // ---- time ------------------------------------------------------------------------------------

    /** Lets the phone's clock follow real time: runs what is due on the main looper. */
    void step() throws Exception {
        long now = clock.millis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(now - lastStep, 500))));
        lastStep = now;
        manageActivities();
        // Robolectric lays windows out but draws none, and scrolling (drawers, pagers, lists) and
        // view animations move on only while drawn: a changed window is drawn, as a screen would.
        for (View w : windows()) {
            if (!w.isDirty() || w.getWidth() <= 0 || w.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() != w.getWidth() || frame.getHeight() != w.getHeight())
                frame = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
            w.draw(new Canvas(frame));
        }
    }

    void run(long ms) throws Exception {
        for (long end = clock.millis() + ms; clock.millis() < end; ) {
            Thread.sleep(30);
            step();
        }
    }

    /** Runs until the screen has not changed for QUIET ms (at most SETTLE ms). */
    void settle() throws Exception {
        long start = clock.millis();
        quiet(() -> screen() + toasts(), QUIET);
        log("settled in " + (clock.millis() - start) + " ms");
    }

    /** Runs until what the state shows has not changed for ms (at most SETTLE ms). */
    void quiet(java.util.function.Supplier<String> state, long ms) throws Exception {
        String last = state.get();
        long quiet = clock.millis(), end = quiet + SETTLE;
        while (clock.millis() < end && clock.millis() - quiet < ms) {
            Thread.sleep(30);
            step();
            String now = state.get();
            if (!now.equals(last)) {
                last = now;
                quiet = clock.millis();
            }
        }
    }

    // ---- the screen ------------------------------------------------------------------------------

    /**
     * The top activity's window, then the dialogs and popups opened over it: those opened after it,
     * and those the activity opened before its own window showed (as a phone stacks them).
     */
    List<View> windows() {
        List<View> out = new ArrayList<>();
        if (top() == null) return out;
        View decor = top().c.get().getWindow().getDecorView();
        out.add(decor);
        Object token = ReflectionHelpers.getField(top().c.get(), "mToken");
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        int at = all.indexOf(decor);
        for (int i = 0; at >= 0 && i < all.size(); i++) {
            View w = all.get(i);
            boolean owned = token != null && w.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) w.getLayoutParams()).token == token;
            if (w != decor && w.getVisibility() == View.VISIBLE && (i > at || owned)) out.add(w);
        }
        return out;
    }

    String screen() {
        if (top() == null) return "== (no activity: the app has closed)\n";
        Activity a = top().c.get();
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName());
        if (a instanceof FragmentActivity) {
            List<String> shown = new ArrayList<>();
            // with the pages that a visible fragment holds (a tabs fragment's) after it
            List<Fragment> all = new ArrayList<>(((FragmentActivity) a).getSupportFragmentManager().getFragments());
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).isVisible()) {
                    shown.add(all.get(i).getClass().getSimpleName());
                    all.addAll(all.get(i).getChildFragmentManager().getFragments());
                }
            if (!shown.isEmpty()) sb.append(" ").append(shown);
        }
        sb.append('\n');
        for (View w : windows()) {
            if (w != windows().get(0)) sb.append(w.getClass().getSimpleName().startsWith("Popup") ? "-- popup\n" : "-- dialog\n");
            dump(w, 1, sb);
        }
        return sb.toString();
    }

    String toasts() {
        return "toasts " + ShadowToast.shownToastCount();
    }

    void show() {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        System.out.print(screen());
        System.out.flush();
    }

    void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        String d = describe(v);
        if (d != null) {
            sb.append("  ".repeat(depth)).append(d).append('\n');
            depth++;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth, sb);
    }

    /** One line for a view a person can see or touch, or null for a plain layout. */
    String describe(View v) {
        String id = idName(v), text = "", hint = "";
        if (v instanceof TextView) {
            text = str(((TextView) v).getText());
            hint = v instanceof EditText ? str(((TextView) v).getHint()) : "";
        }
        String cd = str(v.getContentDescription());
        boolean touchable = v.isClickable() || v.isLongClickable() || v instanceof Checkable || v instanceof EditText
                || v instanceof ProgressBar || v.isSelected(); // (or a sign of work going on, or of a choice)
        boolean onScreen = v.getGlobalVisibleRect(new Rect());
        // Texts, and what can be touched (by id); off screen only texts.
        if (text.isEmpty() && hint.isEmpty() && !(touchable && onScreen && (id != null || !cd.isEmpty())))
            return null;
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        StringBuilder s = new StringBuilder(c.getSimpleName());
        if (id != null) s.append(" #").append(id);
        if (v instanceof TextView && (!text.isEmpty() || v instanceof EditText)) s.append(" \"").append(text).append('"');
        if (!hint.isEmpty()) s.append(" hint \"").append(hint).append('"');
        if (!cd.isEmpty()) s.append(" (").append(cd).append(')');
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
        else if (v.isSelected()) s.append(" [selected]");
        if (v instanceof TextView && ((TextView) v).getError() != null) s.append(" error \"").append(str(((TextView) v).getError())).append('"');
        if (!v.isEnabled()) s.append(" (disabled)");
        if (!onScreen) s.append(" (off screen)");
        return s.toString();
    }

    static String str(CharSequence s) {
        return s == null ? "" : s.toString().replace("\n", "\\n");
    }

    String idName(View v) {
        try {
            return v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException notAResource) {
            return null;
        }
    }

    // ---- touch and keys --------------------------------------------------------------------------

    /** The view named by T [n], top window first; waits up to FIND ms for it to appear. */
    View await(String target) throws Exception {
        Matcher m = Pattern.compile("(.*?)\\s*\\[(\\d+)\\]").matcher(target.trim());
        String t = m.matches() ? m.group(1) : target.trim();
        int n = m.matches() ? Integer.parseInt(m.group(2)) : 1;
        for (long end = clock.millis() + FIND; ; ) {
            View v = find(t, n, false);
            if (v != null) return v;
            if (clock.millis() > end)
                throw new IllegalArgumentException((find(t, n, true) != null ? "\"" + target + "\" is behind a dialog"
                        : "no view \"" + target + "\"") + " on the screen");
            Thread.sleep(30);
            step();
        }
    }

    /** A window that takes the touches outside it too, as a dialog does. */
    static boolean modal(View window) {
        // A window that takes no focus (a field's error bubble) is never touch-modal.
        return window.getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                        & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
    }

    View find(String t, int n, boolean behind) {
        List<View> views = new ArrayList<>();
        List<View> ws = windows();
        for (int i = ws.size() - 1; i >= 0; i--) {
            collect(ws.get(i), views);
            if (i > 0 && modal(ws.get(i)) && !behind) break; // a dialog takes every touch
        }
        String id = t.startsWith("#") ? t.substring(1) : t, low = t.toLowerCase();
        for (int p = 0; p < (t.startsWith("#") ? 1 : 3); p++) {
            final int pass = p;
            List<View> hits = new ArrayList<>();
            for (View v : views) {
                if (pass == 0 ? id.equals(idName(v)) : labels(v).stream().anyMatch(l -> pass == 1 ? l.equalsIgnoreCase(t) : l.toLowerCase().contains(low)))
                    hits.add(v);
            }
            hits.sort(java.util.Comparator.comparing(Phone::hidden)); // what a person sees first
            if (hits.size() >= n) return hits.get(n - 1);
        }
        return null;
    }

    /** 0: on screen and on top where its middle is; 1: on screen under another view; 2: off screen. */
    static int hidden(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return 2;
        for (View p = topmost(v.getRootView(), r.centerX(), r.centerY()); p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p == v) return 0;
        return 1;
    }

    /** The innermost view at that point, the later of two siblings (drawn over the other) first. */
    static View topmost(View v, int x, int y) {
        Rect r = new Rect();
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (c.getVisibility() == View.VISIBLE && c.getGlobalVisibleRect(r) && r.contains(x, y)) return topmost(c, x, y);
            }
        return v;
    }

    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> labels(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof TextView) {
            l.add(str(((TextView) v).getText()));
            l.add(str(((TextView) v).getHint()));
        }
        l.add(str(v.getContentDescription()));
        l.removeIf(String::isEmpty);
        return l;
    }

    /**
     * A finger down at the middle of what shows of the view, held for a long tap, then up. A view not
     * wholly on screen is scrolled into it first, and the finger waits until the view stays still
     * (a drawer or list may still be moving).
     */
    void touch(View v, boolean longTap) throws Exception {
        Rect shown = new Rect();
        if (!v.getGlobalVisibleRect(shown) || shown.width() < v.getWidth() || shown.height() < v.getHeight()) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            run(100);
        }
        int[] at = new int[2];
        quiet(() -> {
            v.getLocationInWindow(at);
            return Arrays.toString(at);
        }, 300);
        if (!v.getGlobalVisibleRect(shown)) throw new IllegalArgumentException(describe(v) + " does not show");
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        boolean taken = root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longTap ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200 : 60));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        if (!taken) System.out.println("(nothing took the touch at " + describe(v) + ")");
    }

    /**
     * A long press on FROM, then the finger moves over TO and lets go. As the system does, the drag's
     * events go to the innermost view under the finger that listens for them: it leaves FROM's, enters
     * TO's and drops there; the drag then ends for every listening view.
     */
    void drag(View from, String to) throws Exception {
        View source = dragTarget(from);
        touch(from, true);
        View target = dragTarget(await(to));
        if (source == null || target == null) throw new IllegalArgumentException("nothing there takes a drop");
        dragEvent(source, DragEvent.ACTION_DRAG_EXITED);
        dragEvent(target, DragEvent.ACTION_DRAG_ENTERED);
        dragEvent(target, DragEvent.ACTION_DROP);
        List<View> all = new ArrayList<>();
        collect(target.getRootView(), all);
        for (View v : all)
            if (dragListener(v) != null) dragEvent(v, DragEvent.ACTION_DRAG_ENDED);
    }

    static View dragTarget(View v) {
        while (v != null && dragListener(v) == null)
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    static View.OnDragListener dragListener(View v) {
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        return info == null ? null : ReflectionHelpers.getField(info, "mOnDragListener");
    }

    void dragEvent(View v, int action) throws Exception {
        dragListener(v).onDrag(v, DragEventBuilder.newBuilder().setAction(action).build());
        run(100);
    }

    /**
     * A finger swipes over the scrolling view that holds v: upwards (to see what lies further down),
     * or downwards; it rests before it lifts, so the list does not fling on.
     */
    void swipe(View v, boolean further) throws Exception {
        View s = v;
        while (s != null && !s.canScrollVertically(1) && !s.canScrollVertically(-1))
            s = s.getParent() instanceof View ? (View) s.getParent() : null;
        if (s == null) throw new IllegalArgumentException("nothing scrolls at " + describe(v));
        int[] at = new int[2];
        s.getLocationInWindow(at);
        float x = at[0] + s.getWidth() / 2f, low = at[1] + s.getHeight() * 0.8f, high = at[1] + s.getHeight() * 0.2f;
        float from = further ? low : high, to = further ? high : low;
        View root = s.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            run(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        run(300);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
    }

    /** The back key goes to the top window: a dialog or popup closes, else the activity handles it. */
    void back() {
        List<View> ws = windows();
        if (ws.isEmpty()) return;
        View root = ws.get(ws.size() - 1);
        long t = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Saves the screen as a PNG: the activity's window, then each window over it where it lies. */
    void shot(String file) throws Exception {
        List<View> ws = windows();
        View decor = ws.get(0);
        int width = decor.getWidth(), height = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View w : ws) {
            int x = w == decor ? 0 : (width - w.getWidth()) / 2, y = w == decor ? 0 : (height - w.getHeight()) / 2;
            if (w != decor && w.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) y = lp.y;
                if ((Gravity.getAbsoluteGravity(lp.gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) x = lp.x;
            }
            canvas.save();
            canvas.translate(x, y);
            w.draw(canvas);
            canvas.restore();
        }
        String dir = System.getProperty("host.shots");
        String path = dir != null && !file.startsWith("/") ? dir + "/" + file : file;
        new java.io.File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("(saved " + path + ", " + width + "x" + height + ")");
    }
}
