/*
 * Forwards the result of a soft-keyboard show request to whichever listener is set at the moment
 * the result arrives. Results are delivered through the Handler given to the constructor. The
 * listener can be replaced or cleared between requests without making a new receiver.
 */
package com.elvotra.siju.stickers.listeners;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

/**
 * Receives the soft keyboard's show result and passes it to the listener set at that moment.
 */
public final class EmojiResultReceiver extends ResultReceiver {

    @Nullable
    private OnEmojiResultListener listener;

    public EmojiResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Replaces any earlier listener; null detaches it.
     */
    public void setListener(@Nullable OnEmojiResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives after the listener was cleared is dropped.
        if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }

    public interface OnEmojiResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
