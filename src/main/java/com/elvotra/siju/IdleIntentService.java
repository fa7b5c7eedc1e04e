package com.elvotra.siju;

import android.app.IntentService;
import android.content.Intent;

public class IdleIntentService extends IntentService {

    private static final String NAME = "X00010110101";


    public IdleIntentService(){
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }


}
