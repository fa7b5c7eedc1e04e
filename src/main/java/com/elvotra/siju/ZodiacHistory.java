/*
 * Keeps one application-wide receiver for the new-version broadcast and passes each broadcast to
 * the screen most recently set through setCallbacks. getInstance returns the shared watcher,
 * setCallbacks swaps the screen, and start registers the receiver on the application context the
 * first time only. Nothing in this class unregisters it, so it stays registered for the life of
 * the process.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches for a newer version of the app: the server's newVersion push (ServiceController sends it
 * on as the broadcast com.elvotra.siju.actions.new_version) is handed to the screen registered
 * through setCallbacks, with the address the new version is downloaded from.
 */
public class ZodiacHistory {

    public interface ServiceCallbacks {
        void showNewVersionDialog(String url);
    }

    private static ZodiacHistory instance;

    private final Context context;
    /**
     * The last screen given; it is not cleared when that screen closes, which is why the receiver
     * checks whether it is still alive.
     */
    private ServiceCallbacks callbacks;
    private boolean started;

    private final BroadcastReceiver newVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A screen that has been closed can show no dialog any more.
            boolean closed = callbacks instanceof Activity
                    && (((Activity) callbacks).isFinishing() || ((Activity) callbacks).isDestroyed());
            // A broadcast that arrives with no screen set, or only a closed one, is dropped, not
            // kept for later.
            if (callbacks != null && !closed) {
                // The link is built from this app's own package name, so it points to the store
                // page of the running app.
                callbacks.showNewVersionDialog("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            }
        }
    };

    private ZodiacHistory(Context context) {
        // The application context is kept so that the registration belongs to the process and not
        // to the activity that asked for the watcher.
        this.context = context.getApplicationContext();
    }

    /** One watcher per application. */
    public static synchronized ZodiacHistory getInstance(Context context) {
        // A caller with a different application context gets a new watcher, whose started flag is
        // false again.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ZodiacHistory(context);
        }
        return instance;
    }

    /** The screen told about a new version; it replaces any earlier one. */
    public ZodiacHistory setCallbacks(ServiceCallbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    /** Starts watching, once; later calls only keep the screen given to setCallbacks. */
    public void start() {
        // Without this flag, each call would register the same receiver again.
        if (started) {
            return;
        }
        started = true;
        context.registerReceiver(newVersionReceiver, new IntentFilter("com.elvotra.siju.actions.new_version"));
    }
}
