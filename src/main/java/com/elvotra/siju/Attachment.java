/*
 * An immutable value. The with... methods copy every field and change only the state and the data
 * location, so a holder must keep the returned instance.
 */
package com.elvotra.siju;

import android.net.Uri;

/** An attachment being added to a message being composed; each change gives a new instance. */
public class Attachment {

    public enum AttachmentState {
        URI_ONLY,
        METADATA,
        COMPLETE,
        CANCELLED
    }

    public final AttachmentState state;
    public final Uri uri;
    public final String mimeType;
    public final String displayName;
    /**
     * A Long rather than a long, so it can be null.
     */
    public final Long size;
    /**
     * The local file path of the copied content. It is set only by withLocalPath (COMPLETE) and
     * becomes null after withLoadFailed.
     */
    public final String dataLocation;

    private Attachment(Uri uri, AttachmentState state, String mimeType, String displayName, Long size, String dataLocation) {
        this.uri = uri;
        this.state = state;
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.size = size;
        this.dataLocation = dataLocation;
    }

    /** The content has been copied to a local file at path. */
    public Attachment withLocalPath(String path) {
        return new Attachment(uri, AttachmentState.COMPLETE, mimeType, displayName, size, path);
    }

    /** Loading the content failed; the attachment is dropped. */
    public Attachment withLoadFailed() {
        return new Attachment(uri, AttachmentState.CANCELLED, mimeType, displayName, size, null);
    }
}
