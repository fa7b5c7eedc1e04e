/*
 * Pairs each sign-in stage with a readable description. The values come in START and FINISH pairs,
 * and Auth reports the outcome of a stage (completed, failed or cancelled) under its FINISH value.
 */
package com.elvotra.siju.Auth;

/**
 * Stages of the Google sign-in flow reported to an {@link AuthListener}.
 */
public enum AuthEvent {
    AUTH_SERVICE_DISCOVERY_START("Service discovery started"),
    AUTH_SERVICE_DISCOVERY_FINISH("Service discovery finished"),
    AUTH_USER_AUTH_START("User authorization started"),
    AUTH_USER_AUTH_FINISH("User authorization finished"),
    AUTH_CODE_EXCHANGE_START("Code exchange started"),
    AUTH_CODE_EXCHANGE_FINISH("Code exchange finished"),
    AUTH_USER_INFO_START("User info request started"),
    AUTH_USER_INFO_FINISH("User info request finished");

    /**
     * Fixed English text, not taken from resources.
     */
    private final String description;

    AuthEvent(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
