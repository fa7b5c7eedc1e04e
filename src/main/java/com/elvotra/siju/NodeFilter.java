package com.elvotra.siju;

import androidx.annotation.NonNull;

import org.jsoup.nodes.Node;

/**
 * Decides what happens to each node while a jsoup node tree is walked.
 */
public interface NodeFilter {

    @NonNull
    HeadResult filterTail(Node node, int depth);

    @NonNull
    FilterResult filterHead(Node node, int depth);

    enum FilterResult {
        CONTINUE,
        SKIP_CHILDREN,
        SKIP_ENTIRELY,
        REMOVE,
        STOP
    }

    /**
     * Returned by filterTail; unlike FilterResult it has no skip options.
     */
    enum HeadResult {
        CONTINUE,
        REMOVE,
        STOP
    }

}
