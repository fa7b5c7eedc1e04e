/*
 * Implemented by the screen that shows an e-mail; each method receives the display data of the
 * touched attachment.
 */
package com.elvotra.siju;

/** What the e-mail screen does with an attachment the user touches. */
public interface AttachmentCallback {

    void openAttachment(AttachmentViewInfo attachment);

    void downloadAttachment(AttachmentViewInfo attachment);

    /** Save the attachment to a place the user chooses. */
    void pickFile(AttachmentViewInfo attachment);
}
