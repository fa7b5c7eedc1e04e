/*
 * Copies the content behind an attachment's uri into a new file in the app cache directory on a
 * background thread. It returns a copy of the attachment that points at that file, or a copy in
 * the failed state if anything throws. The result is kept in the loader, so a restart delivers it
 * at once instead of copying again.
 */
package com.elvotra.siju;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Asynchronously loads a resource and returns an attachment, transferring the contents of the
 * uri to cache if possible.
 */
@SuppressWarnings("deprecation") 
public class  AttachmentLoader extends AsyncTaskLoader<Attachment> {
    private final Attachment attachment;
    private Attachment result;

    public AttachmentLoader(Context context, Attachment attachment) {
        super(context);

        // Only attachments in the METADATA state are accepted. Any other state throws here, before
        // any loading starts.
        if (attachment.state == Attachment.AttachmentState.METADATA) {
            this.attachment = attachment;
        } else {
            throw new IllegalArgumentException("Attachment provided to content loader must be in METADATA state");
        }
    }

    public Attachment loadAttachment() {
        Context context = getContext();
        try {
            File tempfile = File.createTempFile("attachment", null, context.getCacheDir());
            // The file is deleted only when the VM exits normally, so the copy stays in the cache
            // dir for as long as the process runs.
            tempfile.deleteOnExit();

            InputStream inputStream = context.getContentResolver().openInputStream(attachment.uri);
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempfile)) {
                IOUtils.copy(inputStream, fileOutputStream);
            } finally {
                inputStream.close();
            }

           result = attachment.withLocalPath(tempfile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            result = attachment.withLoadFailed();
        }

        return result;
    }

    @Override
    public Attachment loadInBackground() {
        return loadAttachment();
    }

    @Override
    protected void onStartLoading() {
        if (result != null) deliverResult(result);

        // A load starts when no result exists yet or when content has changed. On a change the old
        // result was already delivered above, so the caller sees the old data first and then the
        // new.
        if (takeContentChanged() || result == null) forceLoad();
    }
}
