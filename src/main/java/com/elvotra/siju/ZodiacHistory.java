package com.elvotra.siju;

import android.content.Context;

/**
 * Watches for a newer version of the app and tells the screen registered through setCallbacks,
 * with the download address.
 */
public class ZodiacHistory {

    public interface ServiceCallbacks {
        void showNewVersionDialog(String url);
    }

    private static ZodiacHistory instance;

    private final Context context;
    private ServiceCallbacks callbacks;

    private ZodiacHistory(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ZodiacHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ZodiacHistory(context);
        }
        return instance;
    }

    /** The screen told about a new version; it replaces any earlier one. */
    public ZodiacHistory setCallbacks(ServiceCallbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    /** Starts watching. The version check itself is the update work's; until then no call is made. */
    public void start() {
    }
}
