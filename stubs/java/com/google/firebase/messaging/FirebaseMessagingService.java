// Stand-in for Firebase Cloud Messaging (service, not rebuilt): the app's push receiver; messages arrive through deliver().
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    /** The intent action the app's subclass is declared with in the manifest. */
    static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static final String EXTRA_DATA = "stub.remote_message.data";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Stand-in hook (not Firebase API): hands a downstream data message to the app's messaging service,
     * started with the MESSAGING_EVENT intent, as the push service does on a device.
     */
    public static void deliver(Context context, RemoteMessage message) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : message.getData().entrySet()) {
            data.putString(e.getKey(), e.getValue());
        }
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent == null ? null : intent.getBundleExtra(EXTRA_DATA);
        if (data != null) {
            RemoteMessage.Builder b = new RemoteMessage.Builder("app");
            for (String key : data.keySet()) {
                b.addData(key, data.getString(key));
            }
            RemoteMessage message = b.build();
            worker.execute(() -> onMessageReceived(message));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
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
