/*
 * Reports the Data Saver state as a broadcast with action
 * com.elvotra.siju.actions.connectivity_manager and a string extra named "extra". On a metered
 * network the extra names the restrict-background status, and on any other network it is
 * NO_METERED_NETWORK. Needs API 24, where getRestrictBackgroundStatus was added.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class DataSaverBroadcaster {

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void broadcastDataSaverState(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent intent = new Intent();
        // The restrict-background status is read only when the active network is metered.
        if (manager.isActiveNetworkMetered()) {
            switch (manager.getRestrictBackgroundStatus()) {

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:

                    intent.setAction("com.elvotra.siju.actions.connectivity_manager");
                    intent.putExtra("extra", "RESTRICT_BACKGROUND_STATUS_ENABLED");
                    break;

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:

                    intent.setAction("com.elvotra.siju.actions.connectivity_manager");
                    intent.putExtra("extra", "RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                    break;

                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:

                    intent.setAction("com.elvotra.siju.actions.connectivity_manager");
                    intent.putExtra("extra", "RESTRICT_BACKGROUND_STATUS_DISABLED");
                    break;

                default:
                    // A status outside the three known ones returns without sending any broadcast.
                    return;
            }
        } else {

            intent.setAction("com.elvotra.siju.actions.connectivity_manager");
            intent.putExtra("extra", "NO_METERED_NETWORK");
        }
        context.sendBroadcast(intent);
    }
}
