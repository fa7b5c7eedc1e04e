/*
 * Builds a lookup from content id to URI once, from the attachment list. putContentUri can later
 * override entries, and a later put for the same id replaces the earlier one. HtmlCallback lookups
 * go through resolveContentUri, which normalises the id before reading the map.
 */
package com.elvotra.siju;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The "cid:" resolver of an e-mail body: maps each content id to the attachment's URI. */
public class BodyInfo implements HtmlCallback {

    private final Map<String, Uri> urisByContentId = new HashMap<>();

    /** Attachments whose internal URI is "cid:&lt;content id&gt;" (see AttachmentFactory). */
    public BodyInfo(List<AttachmentViewInfo> attachments) {
        if (attachments == null) {
            return;
        }
        for (AttachmentViewInfo attachment : attachments) {
            Uri uri = attachment.internalUri;
            if (uri != null && "cid".equals(uri.getScheme())) {
                // The key is the text after "cid:", so cid:part1 is stored under part1; when two
                // attachments share an id, the later one is kept.
                urisByContentId.put(uri.getSchemeSpecificPart(), uri);
            }
        }
    }

    /** Resolves this content id to uri (a local copy of the part) instead. */
    public void putContentUri(String contentId, Uri uri) {
        urisByContentId.put(contentId, uri);
    }

    @Override
    public Uri resolveContentUri(String contentId) {
        if (contentId == null) {
            return null;
        }
        // Ids taken from HTML may carry spaces and angle brackets: " <part1> " becomes part1 and
        // matches the stored key, while an unknown id gives null.
        String id = contentId.trim();
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return urisByContentId.get(id);
    }
}
