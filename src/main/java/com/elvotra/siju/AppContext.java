/*
 * Holds one process-wide Context in a static field; setContext must run before getContext, which
 * throws IllegalStateException while none is set.
 */
package com.elvotra.siju;

import android.content.Context;

public class AppContext {
    private static Context context;

    public AppContext(){}

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("No context provided");
        } else {
            return context;
        }
    }

    static void setContext(Context context1) {
        context = context1;
    }

}
