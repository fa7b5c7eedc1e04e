package com.elvotra.siju.Auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Google sign-in for Gmail accounts: holds the signed-in user and the OAuth access token that Gmail
 * REST, IMAP and SMTP use, and builds the chat marker put in the In-Reply-To of every chat mail.
 */
public class Auth {

    private static final String PREFERENCES_NAME = "auth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_GIVEN_NAME = "given_name";
    private static final String KEY_FAMILY_NAME = "family_name";

    private final Context context;
    @Nullable
    private SharedPreferences preferences;

    public Auth(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens the stored sign-in state: the access token and the user of the last sign-in.
     */
    public void initialize() {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts the sign-in flow. The flow (service discovery, user authorization, code exchange, user
     * info) is not available yet, so the listener is told that discovery failed.
     */
    public void authorize(AuthListener listener) {
        listener.onEventFailed(this, AuthEvent.AUTH_SERVICE_DISCOVERY_START,
                new AuthException("Google sign-in is not available"));
    }

    /**
     * Takes the sign-in page's result (request 100, or 0 when it was cancelled). No sign-in page is
     * opened while the flow is not available, so there is no request to complete.
     */
    public void handleAuthResult(Intent data, int requestCode) {
    }

    /**
     * The user of the last sign-in, or null when there is none.
     */
    @Nullable
    public UserInfo getUserInfo() {
        if (preferences == null) {
            return null;
        }
        String email = preferences.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        return new UserInfo(email, preferences.getString(KEY_GIVEN_NAME, ""),
                preferences.getString(KEY_FAMILY_NAME, ""));
    }

    /**
     * The stored OAuth access token, or null when there is none.
     */
    @Nullable
    public String getToken() {
        if (preferences == null) {
            return null;
        }
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Adds "Authorization: Bearer &lt;token&gt;" to each request while a token is stored; requests
     * go out unchanged without one.
     */
    public Interceptor getInterceptor() {
        return chain -> {
            Request request = chain.request();
            String token = getToken();
            if (token == null) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .build());
        };
    }

    /**
     * The chat marker of a mail from sender to recipient: a SHA-256 digest (hex) of the two
     * addresses, in that order, trimmed and in lower case.
     */
    public static String buildMessageId(String recipient, String sender) {
        String content = normalizeAddress(recipient) + "\n" + normalizeAddress(sender);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when inReplyTo is the chat marker that from puts on mail to to (angle brackets and
     * surrounding spaces ignored).
     */
    public static Boolean isContact(String to, String from, String inReplyTo) {
        if (to == null || from == null || inReplyTo == null) {
            return false;
        }
        String marker = inReplyTo.trim();
        if (marker.startsWith("<") && marker.endsWith(">")) {
            marker = marker.substring(1, marker.length() - 1).trim();
        }
        if (marker.isEmpty() || normalizeAddress(to).isEmpty() || normalizeAddress(from).isEmpty()) {
            return false;
        }
        return marker.equalsIgnoreCase(buildMessageId(to, from));
    }

    /**
     * The bare address, trimmed and in lower case; "Name <a@b>" gives "a@b".
     */
    private static String normalizeAddress(String address) {
        if (address == null) {
            return "";
        }
        String bare = address.trim();
        int open = bare.lastIndexOf('<');
        int close = bare.lastIndexOf('>');
        if (open >= 0 && close > open) {
            bare = bare.substring(open + 1, close).trim();
        }
        return bare.toLowerCase(Locale.ROOT);
    }
}
