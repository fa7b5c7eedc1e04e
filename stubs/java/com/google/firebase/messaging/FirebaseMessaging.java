// Stand-in for Firebase Cloud Messaging (service, not rebuilt): upstream messages go to an in-process handler, if one is set.
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {

    /** Stand-in hook: whoever plays the push server receives the app's upstream messages here. */
    public interface UpstreamHandler {
        void onSend(RemoteMessage message);
    }

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static volatile UpstreamHandler upstream;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Stand-in hook (not Firebase API): set or clear (null) the receiver of upstream messages. */
    public static void setUpstreamHandler(UpstreamHandler handler) {
        upstream = handler;
    }

    public void send(RemoteMessage message) {
        UpstreamHandler h = upstream;
        if (h != null) {
            h.onSend(message);
        } else {
            Log.i("FirebaseMessaging", "no upstream handler; message dropped: " + message.getData());
        }
    }
}
