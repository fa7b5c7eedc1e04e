package com.elvotra.siju.ProvidersEmails;

/**
 * Checked exception for this package. It adds nothing beyond Exception.
 */
class MessagesException extends Exception {
    /**
     * Default constructor.
     */
    MessagesException() {
        super();
    }

    /**
     * Constructor that takes a message.
     *
     * @param message
     *         The message.
     */
    MessagesException(final String message) {
        super(message);
    }
}
