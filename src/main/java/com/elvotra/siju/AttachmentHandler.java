/*
 * Each public action starts a new thread that copies the decoded data of the attachment to a file
 * through writeTo. The outcome is then posted back with postToUi, so toasts, intents and
 * DownloadManager calls run on the activity's UI side. open passes the file to a viewer, download
 * registers it with DownloadManager, and saveTo only reports where the file went. A null file from
 * writeTo always ends in the failure toast.
 */
package com.elvotra.siju;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * Opens, downloads or saves one attachment of the e-mail shown in EmailDetailActivity. The data
 * is written on a worker thread; the screen hears the result on its main thread.
 */
public class AttachmentHandler {

    private final MessagingController controller;
    private final DownloadManager downloadManager;
    private final EmailDetailActivity activity;
    /**
     * The one attachment this handler serves; every action reads from it.
     */
    private final AttachmentViewInfo attachment;

    public AttachmentHandler(MessagingController controller, DownloadManager downloadManager, EmailDetailActivity activity, AttachmentViewInfo attachment) {
        this.controller = controller;
        this.downloadManager = downloadManager;
        this.activity = activity;
        this.attachment = attachment;
    }

    /** Writes the attachment to the attachments folder and offers it to an app that shows its type. */
    public void open() {
        // Stream and disk I/O stay off the main thread; the thread captures only final fields.
        new Thread(() -> {
            File file = writeTo(new File(StorageUtils.getAttachmentsDir()));
            activity.postToUi(() -> {
                if (file == null) {
                    showFailed();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the receiving app open the URI that ChatUtils builds for the
                // file.
                intent.setDataAndType(ChatUtils.getFileUri(activity, file), attachment.mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this MIME type, so the user is told instead of the
                    // app crashing.
                    Toast.makeText(activity, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Writes the attachment to the attachments folder and lists it among the downloads. */
    public void download() {
        new Thread(() -> {
            File file = writeTo(new File(StorageUtils.getAttachmentsDir()));
            activity.postToUi(() -> {
                if (file == null) {
                    showFailed();
                    return;
                }
                // Registers the already written file as a completed download. The first true makes
                // it scannable by the media scanner, and the last true shows a notification.
                downloadManager.addCompletedDownload(file.getName(), file.getName(), true,
                        attachment.mimeType, file.getAbsolutePath(), file.length(), true);
                showSaved(file);
            });
        }).start();
    }

    /** Writes the attachment to path: a folder (under its own name) or a file. */
    public void saveTo(String path) {
        new Thread(() -> {
            File file = writeTo(new File(path));
            activity.postToUi(() -> {
                if (file == null) {
                    showFailed();
                } else {
                    showSaved(file);
                }
            });
        }).start();
    }

    /** The written file, or null when the attachment's data can't be read or written. */
    private File writeTo(File target) {
        File file = target;
        // A folder target gets a name built from the display name, sanitized and passed through
        // FileUtils.uniqueFile. Any other path is used as the file itself, and FileOutputStream
        // overwrites it if it exists.
        if (target.isDirectory()) {
            // A null display name falls back to noname before it is sanitized.
            String name = attachment.displayName == null ? "noname" : attachment.displayName;
            file = FileUtils.uniqueFile(target, FileUtils.sanitizeFileName(name));
        }
        // When there is no source, in is null. try-with-resources accepts a null resource and
        // skips closing it.
        try (InputStream in = openData()) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
            return file;
        } catch (IOException | MessagingException e) {
            // Removes what was written, so a failed copy leaves no partial file behind.
            file.delete();
            return null;
        }
    }

    /** The decoded data: from the parsed mail's part, else from the stored part's URI. */
    private InputStream openData() throws IOException, MessagingException {
        // A part from the parsed mail is read directly; JavaMail's getInputStream already undoes
        // the transfer encoding.
        if (attachment.part != null) {
            return attachment.part.getInputStream();
        }
        Uri uri = attachment.internalUri;
        // Without a part, the data comes from the content resolver, but only when the URI is not
        // empty and the content is marked available. Otherwise writeTo returns null and the
        // failure toast is shown.
        if (uri == null || uri.toString().isEmpty() || !attachment.isContentAvailable()) {
            return null;
        }
        return activity.getContentResolver().openInputStream(uri);
    }

    private void showSaved(File file) {
        Toast.makeText(activity, activity.getString(R.string.attachment_saved_as, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }

    private void showFailed() {
        Toast.makeText(activity, R.string.attachment_saving_failed, Toast.LENGTH_LONG).show();
    }
}
