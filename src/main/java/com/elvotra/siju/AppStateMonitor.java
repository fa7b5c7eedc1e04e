/*
 * Counts started activities through the lifecycle callbacks and calls the listener when that count
 * crosses between zero and one. A stop caused by a configuration change sets a flag, so the
 * restart that follows is not reported as the app becoming active. The instance can only be
 * created and attached through register, and the listener is fixed for its lifetime.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches whether any activity of the app is started: the app becomes active when the first one
 * starts and inactive when the last one stops (a configuration change does not count).
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onActive();

        void onInactive();
    }

    private final Listener listener;
    private int started;
    /**
     * Set when an activity stops for a configuration change and cleared by the next start.
     */
    private boolean changingConfiguration;

    private AppStateMonitor(Listener listener) {
        this.listener = listener;
    }

    public static void register(Application application, Listener listener) {
        application.registerActivityLifecycleCallbacks(new AppStateMonitor(listener));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        // With the flag set, a count back at 1 means a recreated activity, not the app returning,
        // so onActive is skipped.
        if (started == 1 && !changingConfiguration) {
            listener.onActive();
        }
        changingConfiguration = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        // During a rotation the count can reach 0 here without calling onInactive, because the
        // restart is expected.
        if (activity.isChangingConfigurations()) {
            changingConfiguration = true;
        } else if (started == 0) {
            listener.onInactive();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
