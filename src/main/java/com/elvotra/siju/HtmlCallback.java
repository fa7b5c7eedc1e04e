package com.elvotra.siju;

import android.net.Uri;

/** What an HTML body view asks while it loads: the URI behind a "cid:" content id. */
public interface HtmlCallback {

    /** The URI of the part with this content id, or null when there is none. */
    Uri resolveContentUri(String contentId);
}
