/*
 * Writes debug lines to the Android log under one fixed tag.
 */
package com.elvotra.siju;

import android.util.Log;

/**
 * Diagnostic lines of the mail engine, written to the Android log.
 */
public class DebugLog {

    private static final String TAG = "SijuDebug";

    public static void write(String text) {
        // String.valueOf turns a null text into the string "null".
        Log.d(TAG, String.valueOf(text));
    }
}
