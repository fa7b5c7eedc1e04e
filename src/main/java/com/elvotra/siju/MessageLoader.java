package com.elvotra.siju;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.os.Bundle;

/** Loads one e-mail for EmailDetailActivity and reports the steps to a LoaderCallback. */
public class MessageLoader {

    public interface LoaderCallback {
        void onLoadError();

        void onNetworkError();

        void onInvalidId();

        void onHeaderReady(MessageViewInfo header);

        void onHeaderLoaded(MessageViewInfo header);

        void onMessageLoaded(EmailMessage message);
    }

    private Activity activity;
    private final LoaderManager loaderManager;
    private final FragmentManager fragmentManager;
    private LoaderCallback callback;
    private String messageId;

    public MessageLoader(Activity activity, LoaderManager loaderManager, FragmentManager fragmentManager, LoaderCallback callback) {
        this.activity = activity;
        this.loaderManager = loaderManager;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    /** Remembers the message to load; running the loaders is the work of the e-mail detail issue. */
    public void load(String id, Bundle args) {
        this.messageId = id;
    }

    public void downloadFullMessage() {
        // Fetching the rest of a partly downloaded message is the work of the e-mail detail issue.
    }

    /** The activity is going away for a configuration change: stop calling back into it. */
    public void detach() {
        this.activity = null;
        this.callback = null;
    }

    /** The screen is closed for good: forget the activity and the message. */
    public void destroy() {
        detach();
        this.messageId = null;
    }
}
