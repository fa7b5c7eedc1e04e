/*
 * Loads one stored e-mail for a detail screen and reports each stage to a LoaderCallback. load
 * looks up the row and reports it at once. It then either reports a header built from the record
 * alone or starts the platform loader, whose result arrives in onLoadFinished. downloadFullMessage
 * fetches the remote copy and calls load again when it arrives. The activity and callback are
 * shared by every path and cleared by detach, so each asynchronous path checks them before calling
 * back; destroy also drops the loader.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Loader;
import android.app.LoaderManager;
import android.os.Bundle;

/**
 * Loads one e-mail for EmailDetailActivity and reports the steps to a LoaderCallback: the stored
 * record at once (onMessageLoaded), then the parsed mail from an ItemLoader (onHeaderLoaded), or
 * the record alone when the mail was never downloaded (onHeaderReady).
 */
public class MessageLoader {

    public interface LoaderCallback {
        void onLoadError();

        void onNetworkError();

        void onInvalidId();

        void onHeaderReady(MessageViewInfo header);

        void onHeaderLoaded(MessageViewInfo header);

        void onMessageLoaded(EmailMessage message);
    }

    private static final int LOADER_ID = 0;

    private Activity activity;
    private final LoaderManager loaderManager;
    private final FragmentManager fragmentManager;
    private LoaderCallback callback;
    private String messageId;
    private EmailMessage message;

    public MessageLoader(Activity activity, LoaderManager loaderManager, FragmentManager fragmentManager, LoaderCallback callback) {
        this.activity = activity;
        this.loaderManager = loaderManager;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    /** Loads the stored e-mail with this row id; an id with no row is reported as invalid. */
    public void load(String id, Bundle args) {
        this.messageId = id;
        try {
            // Long.valueOf throws NumberFormatException for a null or non-numeric id such as
            // "abc", and that id then takes the same invalid-id path as a row that does not exist.
            message = EmailMessage.findById(EmailMessage.class, Long.valueOf(id));
        } catch (NumberFormatException e) {
            message = null;
        }
        if (message == null) {
            callback.onInvalidId();
            return;
        }
        callback.onMessageLoaded(message);
        // An incomplete mail with no stored body gives ItemLoader nothing to parse, so a header is
        // built from the record alone and the loader is never started.
        if (message.isMessageIncomplete && (message.body == null || message.body.isEmpty())) {
            callback.onHeaderReady(MessageViewInfo.of(message, null, true));
            return;
        }
        // restartLoader rather than initLoader: onCreateLoader reads the message field, so a
        // reload after a download must build a fresh ItemLoader instead of reusing the earlier
        // result.
        loaderManager.restartLoader(LOADER_ID, args, loaderCallbacks);
    }

    /**
     * Fetches the whole mail from the server into the store, then loads it again; a failed fetch
     * is reported as a network error.
     */
    public void downloadFullMessage() {
        if (message == null) {
            return;
        }
        AppSettings account = AppSettings.getInstance(activity);
        MessagingController.getInstance(activity, account).loadRemoteMessage(messageId, new EmptyMailListener() {
            @Override
            public void onMessageSent(AppSettings account, String serverId, String uid) {
                // Here onMessageSent marks the finished download. The uid it carries is passed to
                // load as the row id, so the fresh copy goes through the full loading path.
                runOnUi(() -> load(uid, null));
            }

            @Override
            public void onMessageFailed(AppSettings account, String serverId, String uid, Throwable t) {
                runOnUi(() -> callback.onNetworkError());
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        Activity current = activity;
        if (current != null) {
            // The callback check runs on the UI thread, so a detach that happens after the post
            // but before the runnable runs still drops the call.
            current.runOnUiThread(() -> {
                if (callback != null) {
                    runnable.run();
                }
            });
        }
    }

    private final LoaderManager.LoaderCallbacks<Object> loaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
        @Override
        @SuppressWarnings("unchecked")
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return new ItemLoader(activity, message);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            if (callback == null) {
                return;
            }
            if (data == null) {
                callback.onLoadError();
            } else {
                callback.onHeaderLoaded((MessageViewInfo) data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    };

    /** The activity is going away for a configuration change: stop calling back into it. */
    public void detach() {
        this.activity = null;
        this.callback = null;
    }

    /** The screen is closed for good: forget the activity and the message. */
    public void destroy() {
        detach();
        loaderManager.destroyLoader(LOADER_ID);
        this.messageId = null;
    }
}
