// Stand-in for Firebase Cloud Messaging (service, not rebuilt): the app's push receiver; messages arrive through deliver().
// The push service runs the app's messaging service in process (one instance, as Android keeps one running), since the
// host (Robolectric) starts no service by itself.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    /** The intent action the app's subclass is declared with in the manifest. */
    static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessagingService running;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Stand-in hook (not Firebase API): FCM's downstream send to a registration token. The message reaches this
     * process's app when the token is the one its FirebaseInstanceId holds; any other token has no device here.
     */
    public static boolean send(String token, RemoteMessage message) {
        Application app = ActivityThread.currentApplication();
        if (app == null || token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            Log.i(TAG, "no device for token " + token + "; message dropped: " + message.getData());
            return false;
        }
        deliver(app, message);
        return true;
    }

    /** Stand-in hook (not Firebase API): the device's token changed; the app's messaging service hears it. */
    public static void tokenChanged(String token) {
        Application app = ActivityThread.currentApplication();
        FirebaseMessagingService service = app == null ? null : service(app);
        if (service != null) {
            service.worker.execute(() -> service.onNewToken(token));
        }
    }

    /**
     * Stand-in hook (not Firebase API): hands a downstream data message to the app's messaging service (the service
     * the manifest declares for MESSAGING_EVENT), created on first use, as the push service does on a device.
     */
    public static void deliver(Context context, RemoteMessage message) {
        FirebaseMessagingService service = service(context);
        if (service == null) {
            Log.w(TAG, "no MESSAGING_EVENT service in the manifest; message dropped: " + message.getData());
            return;
        }
        service.worker.execute(() -> service.onMessageReceived(message));
    }

    private static synchronized FirebaseMessagingService service(Context context) {
        // one running instance per application (a host that starts a new application starts a new service)
        if (running == null || running.getBaseContext() != context.getApplicationContext()) {
            Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
            if (found == null || found.isEmpty()) {
                return null;
            }
            try {
                FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name)
                        .getDeclaredConstructor().newInstance();
                service.attachBaseContext(context.getApplicationContext());
                service.onCreate();
                running = service;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }
}
