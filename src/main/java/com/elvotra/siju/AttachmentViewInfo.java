/*
 * Holds what the app needs to show one attachment of a message: its MIME type, display name, size,
 * internal URI, whether it is inline, and the javax.mail Part it came from. Every field is fixed
 * at construction except contentAvailable, which starts at the constructor's value.
 */
package com.elvotra.siju;

import android.net.Uri;

import javax.mail.Part;

public class AttachmentViewInfo {

    public AttachmentViewInfo(String mimeType, String displayName, long size, Uri internalUri, boolean inlineAttachment, Part part, boolean contentAvailable) {
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.size = size;
        this.internalUri = internalUri;
        this.inlineAttachment = inlineAttachment;
        this.part = part;
        this.contentAvailable = contentAvailable;
    }
    public final String mimeType;
    public final String displayName;
    public final long size;
    public final Uri internalUri;
    public final boolean inlineAttachment;
    public final Part part;
    private boolean contentAvailable;


    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /**
     * One-way switch: nothing sets the flag back to false, so after this call isContentAvailable
     * returns true for the rest of the object's life.
     */
    public void markContentAvailable() {
        this.contentAvailable = true;
    }


    @Override
    public String toString() {
        return "AttachmentViewInfo{" +
                "mimetype='" + mimeType + '\'' +
                ", displayName='" + displayName + '\'' +
                ", size='" + size + '\'' +
                ", internalUri='" + internalUri + '\'' +
                ", inlineAttachment='" + inlineAttachment + '\'' +
                ", part='" + part + '\'' +
                ", contentAvailable='" + contentAvailable + '}';
    }
}
