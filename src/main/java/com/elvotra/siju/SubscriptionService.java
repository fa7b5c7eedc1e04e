/*
 * Builds a home-screen card that sends the user to the system battery optimisation settings, and
 * decides whether that card is shown. A click records in AppSettings that the user was prompted
 * before leaving, so from then on shouldShowDozeCard returns false even if the app is still
 * optimised.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The battery-optimisation (doze) card of the home screen: asks the user to exempt the app, so that
 * mail keeps arriving while the device sleeps.
 */
public class SubscriptionService extends MenuItemModel {

    public SubscriptionService(final Activity activity, final AppSettings settings) {
        super("Optimización de batería",
                "Para recibir tus mensajes a tiempo, permite que la app funcione sin la optimización de batería.");
        setPrimaryClickListener(v -> {
            // Recorded before the activity is started, so the card stays hidden even if no
            // settings screen can be opened.
            settings.setPromptedOptimizeDoze(activity, true);
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /** Shown on API 23+ while the app is still optimised and the user has not been sent there yet. */
    public static boolean shouldShowDozeCard(Context context, AppSettings settings) {
        // PowerManager.isIgnoringBatteryOptimizations exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // Boolean.TRUE.equals also treats a null, never-stored answer as not prompted.
        if (Boolean.TRUE.equals(settings.getPromptedOptimizeDoze())) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager hides the card rather than failing.
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
