// Stand-in for Firebase Messaging's FirebaseMessagingService (firebase-messaging is not served here and
// its push server cannot be had): a plain Service whose onMessageReceived/onNewToken the app overrides.
// With no push server, the host delivers a message itself through the static deliverMessage methods,
// which find the service the app's manifest registers for com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    /** The intent action the app's messaging service is registered for. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
    }

    /** Called for each message delivered to this service. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new token is made for this device. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivers a message with this notification title and body (either may be null; a null title and
     * body make a data-only message) and data (may be null) to the app's registered messaging service.
     */
    public static void deliverMessage(Context context, String title, String body, Map<String, String> data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder().setData(data);
        if (title != null || body != null) {
            builder.setNotification(title, body);
        }
        deliverMessage(context, builder.build());
    }

    /**
     * Delivers the message to the app's registered messaging service, on the calling thread: the
     * service class is found through the PackageManager, created, attached to the application context,
     * and run through onCreate, onMessageReceived and onDestroy.
     */
    public static void deliverMessage(Context context, RemoteMessage message) {
        FirebaseMessagingService service = createService(context);
        service.onCreate();
        try {
            service.onMessageReceived(message);
        } finally {
            service.onDestroy();
        }
    }

    private static FirebaseMessagingService createService(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String className = findServiceClassName(app);
        try {
            Class<?> cls = Class.forName(className, true, app.getClassLoader());
            FirebaseMessagingService service =
                    (FirebaseMessagingService) cls.getDeclaredConstructor().newInstance();
            service.attachBaseContext(app);
            return service;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create messaging service " + className, e);
        }
    }

    /** The class name of the service the manifest registers for ACTION_MESSAGING_EVENT. */
    private static String findServiceClassName(Context app) {
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = pm.queryIntentServices(intent, 0);
        if (found != null) {
            for (ResolveInfo info : found) {
                if (info.serviceInfo != null) {
                    return info.serviceInfo.name;
                }
            }
        }
        // If intent filters are not matched by this PackageManager, fall back to the declared service
        // that extends this class.
        try {
            PackageInfo pkg = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (pkg.services != null) {
                for (ServiceInfo info : pkg.services) {
                    try {
                        Class<?> cls = Class.forName(info.name, false, app.getClassLoader());
                        if (FirebaseMessagingService.class.isAssignableFrom(cls)) {
                            return info.name;
                        }
                    } catch (ClassNotFoundException ignored) {
                        // not a class of this app's code
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no package info: fall through
        }
        throw new IllegalStateException("No service registered for " + ACTION_MESSAGING_EVENT);
    }
}
