/*
 * Runs each intent on the IntentService worker thread and does nothing with it; the service stops
 * once idle.
 */
package com.elvotra.siju;

import android.app.IntentService;
import android.content.Intent;

public class IdleIntentService extends IntentService {

    private static final String NAME = "IdleIntentService";


    public IdleIntentService(){
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }


}
