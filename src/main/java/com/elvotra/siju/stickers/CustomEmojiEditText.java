/*
 * Extends the emoji edit text so keyboards can insert images directly. When an input connection is
 * created, it advertises PNG, GIF, JPEG and WebP as accepted content types and wraps the
 * connection so committed content reaches commitListener. That listener obtains read permission
 * when the keyboard grants it and rejects content whose description matches none of the accepted
 * types. It passes accepted content to the callback registered through
 * setKeyBoardInputCallbackListener.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.elvotra.siju.stickers.emoji.EmojiEditText;

/**
 * EditText that can accept stickers from the keyboard
 */
public class CustomEmojiEditText extends EmojiEditText{

    public CustomEmojiEditText(Context context) {
        super(context);
        setup(context);
    }
    public CustomEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private Context hostContext;
    private String[] mimeTypes;
    private CommitContentCallback commitCallback;
    private void setup(Context context) {

        // The same array is both advertised to the keyboard and used to filter what it commits, so
        // adding a type here changes both.
        mimeTypes = new String[] {
                "image/png",
                "image/gif",
                "image/jpeg",
                "image/webp"};
        this.hostContext = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Without a base connection there is nothing to wrap, so the view then accepts neither
        // text nor content.
        if(ic == null) return null;

        EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);

        final InputConnectionCompat.OnCommitContentListener callback = this.commitListener;

        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

    final InputConnectionCompat.OnCommitContentListener commitListener = new InputConnectionCompat.OnCommitContentListener() {
        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // On API 25 and later the keyboard may hand over a content URI that is readable only
            // after requestPermission; a failure rejects the content, telling the keyboard it was
            // not consumed.
            if (BuildCompat.isAtLeastNMR1() && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false; // return false if failed
                }
            }

            // check mime types
            boolean supported = false;
            for (String mimeType : mimeTypes) {
                // Matching succeeds if the description lists any one of the accepted types; for
                // example, a description carrying only image/gif matches on the second entry and
                // stops the loop.
                if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) return false;

            // notify the custom listener
            if(commitCallback != null) {
                commitCallback.onCommitContent(inputContentInfo, flags, opts);
            }
            // Content that passed both checks is reported as consumed even when no callback is
            // registered.
            return true;
        }
    };

    public interface CommitContentCallback {
        void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }
    /**
     * Replaces any earlier callback; with null, accepted content is still reported as consumed but
     * goes nowhere.
     */
    public void setKeyBoardInputCallbackListener(CommitContentCallback commitCallback) {
        this.commitCallback = commitCallback;
    }
}
