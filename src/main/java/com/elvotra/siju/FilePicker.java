/*
 * One shared, lazily created instance keeps the callback of the latest show call.
 */
package com.elvotra.siju;

import android.app.Activity;

/** Lets the user choose where a file is saved. */
public class FilePicker {

    public interface FilePickerCallback {
        void onPickCancelled();

        void onFilePicked(String fileName);
    }

    private static FilePicker instance;

    /**
     * Each show call replaces the previous callback.
     */
    private FilePickerCallback callback;

    private FilePicker() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized FilePicker getInstance() {
        if (instance == null) {
            instance = new FilePicker();
        }
        return instance;
    }

    /**
     * Keeps the callback for the pick started for requestCode; showing the picker is the work of
     * the file picker issue.
     */
    public void show(Activity activity, String startPath, int requestCode, FilePickerCallback callback) {
        this.callback = callback;
    }
}
