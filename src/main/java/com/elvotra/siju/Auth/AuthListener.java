/*
 * Auth posts every callback on the main thread. For a stage, onEventStarted comes first with the
 * START value. Completion, failure or cancellation is then reported with the matching FINISH
 * value.
 */
package com.elvotra.siju.Auth;

import android.content.Intent;

/**
 * Receives the progress of the Google sign-in flow started by {@link Auth#authorize(AuthListener)}.
 */
public interface AuthListener {

    /**
     * The flow needs the user: the intent opens the sign-in page.
     */
    void onUserAgentRequest(Auth engine, Intent userAgentRequestIntent);

    void onEventStarted(Auth engine, AuthEvent event);

    void onEventFailed(Auth engine, AuthEvent event, AuthException exception);

    void onEventCompleted(Auth engine, AuthEvent event);

    void onEventCancelled(Auth engine, AuthEvent event);
}
