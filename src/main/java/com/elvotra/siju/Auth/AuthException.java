/*
 * A checked exception carrying only a message; Auth builds it from the failure text of a stage.
 */
package com.elvotra.siju.Auth;

/**
 * Failure of a stage of the Google sign-in flow.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
