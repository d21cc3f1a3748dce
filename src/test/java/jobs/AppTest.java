package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.connection.ConnectionErrorType;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.cuInterface.connection.FindCentralUnitsTask;
import com.norrizo.client.cuInterface.protocol.users.CreateUserResponse;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceParams;
import com.norrizo.client.cuInterface.protocol.users.RegisterDeviceResponse;
import com.norrizo.client.cuInterface.protocol.users.UserParams;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.splash.FindCuListener;
import com.norrizo.data.CuData;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.ZonePermissionType;
import com.norrizo.ssl.CertificateGeneratorHelper;
import com.norrizo.utils.StringTools;
import com.vallerix.orutils.OrBase64;

import cu.CentralUnit;
import cu.CuServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Base of the job tests: the central unit's stand-in on a fresh copy of stubs/cu/home.json, the
 * phone's Wi-Fi on loopback, and the steps that bring the app to where a job starts, through the
 * app's own classes over the transports it uses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CuServer server;
    private Path home;

    /** A CuResponseHandler's two arguments. */
    public static class Reply {
        public final Object response;
        public final boolean error;

        Reply(Object response, boolean error) {
            this.response = response;
            this.error = error;
        }
    }

    @Before
    public void startStandIn() throws Exception {
        // Process-wide singletons outlive a test: the screens of earlier tests (never paused) would
        // still receive this test's local broadcasts, and their progress dialog would stay the app's.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field progress = Globals.class.getDeclaredField("_progress");
        progress.setAccessible(true);
        progress.set(null, null);
        home = Files.createTempFile("home", ".json");
        Files.copy(Paths.get("stubs/cu/home.json"), home, StandardCopyOption.REPLACE_EXISTING);
        server = CuServer.start(home);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void stopStandIn() throws Exception {
        Globals.connectionManager.stop();
        server.stop();
        Files.deleteIfExists(home);
    }

    /** The units that answer the UDP broadcast, as the splash screen's scan finds them. */
    protected static List<CuData> find() throws Exception {
        List<CuData> units = new CopyOnWriteArrayList<>();
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        new FindCentralUnitsTask(new FindCuListener() {
            @Override
            public void onCuFound(CuData unit) {
                units.add(unit);
            }

            @Override
            public void onFindEnded() {
                ended.complete(true);
            }
        }).execute();
        await(ended);
        return units;
    }

    /**
     * Registers this phone with the found unit as RegisterDeviceFragment does (its certificate, REGD
     * over HTTPS, the certificates kept in the place) and returns the reply.
     */
    protected static RegisterDeviceResponse register(CentralUnitLocal place, String email, String key) throws Exception {
        Globals.currentCentralUnit = place;
        RegisterDeviceParams params = new RegisterDeviceParams();
        params.email = email;
        params.device = StringTools.getDeviceModel();
        params.key = key;
        params.name = email.substring(0, email.indexOf('@'));
        CertificateGeneratorHelper.getInstance().createClientCertificate(params.email, params.device);
        place.deviceCertificate = new String(OrBase64.encode(CertificateGeneratorHelper.getInstance().getX509AsByteArray()));
        place.devicePrivateKey = new String(OrBase64.encode(CertificateGeneratorHelper.getInstance().getPrivateKeyAsByteArray()));
        params.deviceCertificate = place.deviceCertificate;
        Globals.currentUser = new NorriZoUser();
        Globals.currentUser.email = params.email;
        Globals.connectionManager.setConnectionType(CuConnectionManager.ConnectionType.HTTPS, CuConnectionManager.ConnectionMode.Internal);
        Reply reply = call(h -> CuInterface.registerDevice(params, h));
        RegisterDeviceResponse registered = (RegisterDeviceResponse) reply.response;
        if (!reply.error) {
            Globals.currentUser.role = registered.role;
            place.cuCertificate = registered.cuCertificate;
            place.saveUserInfoSecured(RuntimeEnvironment.getApplication());
        }
        return registered;
    }

    /**
     * Registers as the unit's administrator, connects and loads everything (GETA, GUSR). The unit is
     * taken as the UDP scan finds it (its FIND answer, from the sender 127.0.0.1) without the scan's
     * four seconds; the splash jobs' tests scan with find().
     */
    protected CentralUnitLocal registeredAdministrator() throws Exception {
        return registered("admin@home.example", "");
    }

    /** As registeredAdministrator, for a user that the administrator made with its key. */
    protected CentralUnitLocal registered(String email, String key) throws Exception {
        CuData found = Globals.gson.fromJson(server.cu.handle("FIND", null), CuData.class);
        found.CUIP = "127.0.0.1";
        CentralUnitLocal place = new CentralUnitLocal(found);
        place.isFirstUser = found.NoUsers;
        RegisterDeviceResponse registered = register(place, email, key);
        assertNotNull(registered);
        assertEquals("OK", String.valueOf(registered.status));
        assertEquals(CuConnectionManager.ConnectionMode.Internal, await(connect(place)));
        Reply all = call(CuInterface::getAll);
        assertFalse(String.valueOf(all.response), all.error);
        Reply user = call(CuInterface::getUserInfo);
        assertFalse(String.valueOf(user.response), user.error);
        Globals.currentUser = (NorriZoUser) user.response;
        place.isFirstUser = false;
        NorriZoApp.app.setCurrentPlace(place);
        return place;
    }

    /** Registers as Bob, a plain user that the administrator made, with full rights in one zone only. */
    protected CentralUnitLocal registeredPlainUser(int zoneId) throws Exception {
        registeredAdministrator();
        NorriZoUser bob = new NorriZoUser("Bob", "bob@home.example", Role.User);
        bob.permissions = new HashMap<>();
        bob.permissions.put(zoneId, ZonePermissionType.Full);
        Reply made = call(h -> CuInterface.createNewUser(new UserParams(bob), h));
        Globals.connectionManager.stop();
        return registered(bob.email, ((CreateUserResponse) made.response).key);
    }

    protected static CompletableFuture<CuConnectionManager.ConnectionMode> connect(CentralUnitLocal place) {
        CompletableFuture<CuConnectionManager.ConnectionMode> connected = new CompletableFuture<>();
        Globals.connectionManager.initiateConnectionProcess(place, new CuConnectionManager.CuConnectionListener() {
            @Override
            public void onConnect(CuConnectionManager.ConnectionMode mode) {
                connected.complete(mode);
            }

            @Override
            public void onFailed(ConnectionErrorType errorType) {
                connected.completeExceptionally(new AssertionError("connection failed: " + errorType));
            }
        });
        return connected;
    }

    /** Starts an activity as the system does, and lets its first requests and replies run. */
    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(activityClass) : Robolectric.buildActivity(activityClass, intent);
        T activity = controller.setup().get();
        idle(1500);
        return activity;
    }

    /** Starts the activity that the given one asked to start last. */
    protected static Activity launchNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Runs the main looper for a while of real time, so that replies from other threads arrive. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("still waiting for: " + what);
            idle(20);
        }
        idle(200);
    }

    /** The first shown view under root whose text is the given one (else null). */
    protected static TextView text(View root, String text) {
        for (View v : views(root))
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
                return (TextView) v;
        return null;
    }

    /** Taps the first shown view with that text, or fails. */
    protected static void tap(View root, String text) {
        TextView view = text(root, text);
        assertNotNull("no view shows \"" + text + "\"", view);
        tap(view);
    }

    /** Taps a view as a finger does (the view, or the list row or grid cell holding it). */
    protected static void tap(View view) {
        View v = view;
        while (v != null && !v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v != null && v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            (v == null ? view : v).performClick();
        }
        idle(300);
    }

    protected static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++)
                    all.add(((ViewGroup) all.get(i)).getChildAt(c));
        return all;
    }

    /** A unit as the stand-in holds it now (the channel of that unitId and type). */
    protected JsonObject unitInStandIn(int unitId, int type) {
        synchronized (server.cu) {
            for (JsonElement zone : CentralUnit.array(server.cu.state.getAsJsonObject("place"), "zones"))
                for (JsonElement item : CentralUnit.array(zone.getAsJsonObject(), "items")) {
                    JsonObject unit = item.getAsJsonObject();
                    if (unit.get("unitId").getAsInt() == unitId && unit.get("type").getAsInt() == type)
                        return unit;
                }
        }
        return null;
    }

    public static Reply call(Consumer<CuResponseHandler> request) throws Exception {
        CompletableFuture<Reply> reply = new CompletableFuture<>();
        request.accept((response, error) -> reply.complete(new Reply(response, error)));
        return await(reply);
    }

    /** Waits for a reply from a background thread, running the main looper's posted work meanwhile. */
    public static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!future.isDone()) {
            if (System.currentTimeMillis() > end)
                fail("no reply within 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : new Exception(e.getCause()));
        }
    }
}
