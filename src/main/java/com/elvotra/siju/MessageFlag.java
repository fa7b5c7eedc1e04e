package com.elvotra.siju;

/**
 * Message flags
 *
 */
public enum MessageFlag {
    /**
     * An enum constant representing the "deleted" message flag
     */
    DELETED,

    /**
     * An enum constant representing the "seen" message flag
     */
    SEEN,

    /**
     * An enum constant representing the "answered" message flag
     */
    ANSWERED,

    /**
     * An enum constant representing the "flagged" message flag
     */
    FLAGGED,

    /**
     * An enum constant representing the "draft" message flag
     */
    DRAFT,

    /**
     * An enum constant representing the "recent" message flag
     */
    RECENT,

    /**
     * An enum constant representing the "forwarded" message flag
     */
    FORWARDED,

    /**
     * An enum constant representing the "review" message flag
     */
    S_REVIEW,

    /**
     * An enum constant representing the "destroyed" message flag
     */
    S_DESTROYED,

    /**
     * An enum constant representing the "full message downloaded" message flag
     */
    S_DOWNLOADED_FULL,

    /**
     * An enum constant representing the "partial message downloaded" message flag
     */
    S_DOWNLOADED_PARTIAL
}
