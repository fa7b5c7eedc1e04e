/*
 * Declares the mail body formats; plain text is the only one.
 */
package com.elvotra.siju;

/**
 * Composition settings of outgoing mail.
 */
public class MessageComposer {

    /** The body format of a composed mail. */
    public enum MessageFormat {
        TEXT
    }
}
