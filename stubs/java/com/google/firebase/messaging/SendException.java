// Stand-in for Firebase Cloud Messaging (service, not rebuilt): an upstream send failed.
package com.google.firebase.messaging;

public final class SendException extends Exception {
    public SendException(String message) {
        super(message);
    }
}
