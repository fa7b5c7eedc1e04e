package com.elvotra.siju;

import android.app.DownloadManager;

/** Opens, downloads or saves one attachment of the e-mail shown in EmailDetailActivity. */
public class AttachmentHandler {

    private final MessagingController controller;
    private final DownloadManager downloadManager;
    private final EmailDetailActivity activity;
    private final AttachmentViewInfo attachment;

    public AttachmentHandler(MessagingController controller, DownloadManager downloadManager, EmailDetailActivity activity, AttachmentViewInfo attachment) {
        this.controller = controller;
        this.downloadManager = downloadManager;
        this.activity = activity;
        this.attachment = attachment;
    }

    public void open() {
        // Opening an attachment is the work of the attachment issue.
    }

    public void download() {
        // Downloading an attachment is the work of the attachment issue.
    }

    public void saveTo(String path) {
        // Saving an attachment to a chosen path is the work of the attachment issue.
    }
}
