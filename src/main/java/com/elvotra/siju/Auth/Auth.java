package com.elvotra.siju.Auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.elvotra.siju.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google sign-in for Gmail accounts (OpenID Connect, authorization code with PKCE): service
 * discovery, the sign-in page (opened by the caller through onUserAgentRequest), code exchange and
 * user info. Holds the signed-in user and the OAuth access token that Gmail REST, IMAP and SMTP
 * use, and builds the chat marker put in the In-Reply-To of every chat mail. The listener hears
 * each stage on the main thread.
 */
public class Auth {

    private static final String PREFERENCES_NAME = "auth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_GIVEN_NAME = "given_name";
    private static final String KEY_FAMILY_NAME = "family_name";
    private static final String DISCOVERY_URL = "https://accounts.google.com/.well-known/openid-configuration";
    /** Sign-in, Gmail over IMAP/SMTP, labels, watch and messages, and filters. */
    private static final String SCOPE = "openid email profile https://mail.google.com/"
            + " https://www.googleapis.com/auth/gmail.modify https://www.googleapis.com/auth/gmail.settings.basic";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private final SecureRandom random = new SecureRandom();
    /** The sign-in under way: its listener, the discovered endpoints, the state and PKCE verifier sent. */
    @Nullable
    private AuthListener listener;
    @Nullable
    private JSONObject configuration;
    @Nullable
    private String pendingState;
    @Nullable
    private String pendingVerifier;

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
     * Starts the sign-in flow: discovers Google's endpoints, then hands the listener the intent that
     * opens the sign-in page. The page's answer comes back through handleAuthResult.
     */
    public void authorize(AuthListener listener) {
        this.listener = listener;
        started(AuthEvent.AUTH_SERVICE_DISCOVERY_START);
        client.newCall(new Request.Builder().url(DISCOVERY_URL).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(AuthEvent.AUTH_SERVICE_DISCOVERY_FINISH, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    configuration = json(response);
                    completed(AuthEvent.AUTH_SERVICE_DISCOVERY_FINISH);
                    started(AuthEvent.AUTH_USER_AUTH_START);
                    Intent intent = new Intent(Intent.ACTION_VIEW, authorizationUri(configuration));
                    mainHandler.post(() -> listener.onUserAgentRequest(Auth.this, intent));
                } catch (IOException | JSONException e) {
                    failed(AuthEvent.AUTH_SERVICE_DISCOVERY_FINISH, e.getMessage());
                }
            }
        });
    }

    /**
     * Takes the sign-in page's result: requestCode 0 when it was cancelled, else (100) the redirect
     * URI in data carries the code (or the error). The code is exchanged for the access token, then
     * the user info is fetched; both are stored.
     */
    public void handleAuthResult(Intent data, int requestCode) {
        if (listener == null || configuration == null) {
            return;
        }
        String verifier = pendingVerifier;
        String state = pendingState;
        pendingState = null;
        pendingVerifier = null;
        if (requestCode == 0) {
            cancelled(AuthEvent.AUTH_USER_AUTH_FINISH);
            return;
        }
        Uri response = data == null ? null : data.getData();
        if (response == null || state == null || !state.equals(response.getQueryParameter("state"))) {
            failed(AuthEvent.AUTH_USER_AUTH_FINISH, "no answer from the sign-in page");
            return;
        }
        String error = response.getQueryParameter("error");
        String code = response.getQueryParameter("code");
        if (error != null || code == null) {
            failed(AuthEvent.AUTH_USER_AUTH_FINISH, error != null ? error : "no code");
            return;
        }
        completed(AuthEvent.AUTH_USER_AUTH_FINISH);
        started(AuthEvent.AUTH_CODE_EXCHANGE_START);
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", clientId())
                .add("redirect_uri", redirectUri())
                .add("code_verifier", verifier)
                .build();
        Request request = new Request.Builder().url(configuration.optString("token_endpoint")).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(AuthEvent.AUTH_CODE_EXCHANGE_FINISH, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject token = json(response);
                    if (!response.isSuccessful() || !token.has("access_token")) {
                        failed(AuthEvent.AUTH_CODE_EXCHANGE_FINISH, token.optString("error", "HTTP " + response.code()));
                        return;
                    }
                    preferences().edit().putString(KEY_ACCESS_TOKEN, token.getString("access_token")).apply();
                    completed(AuthEvent.AUTH_CODE_EXCHANGE_FINISH);
                    fetchUserInfo(token.getString("access_token"));
                } catch (IOException | JSONException e) {
                    failed(AuthEvent.AUTH_CODE_EXCHANGE_FINISH, e.getMessage());
                }
            }
        });
    }

    private void fetchUserInfo(String accessToken) {
        started(AuthEvent.AUTH_USER_INFO_START);
        Request request = new Request.Builder().url(configuration.optString("userinfo_endpoint"))
                .header("Authorization", "Bearer " + accessToken).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(AuthEvent.AUTH_USER_INFO_FINISH, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject user = json(response);
                    if (!response.isSuccessful() || !user.has("email")) {
                        failed(AuthEvent.AUTH_USER_INFO_FINISH, "HTTP " + response.code());
                        return;
                    }
                    preferences().edit()
                            .putString(KEY_EMAIL, user.getString("email"))
                            .putString(KEY_GIVEN_NAME, user.optString("given_name"))
                            .putString(KEY_FAMILY_NAME, user.optString("family_name"))
                            .apply();
                    completed(AuthEvent.AUTH_USER_INFO_FINISH);
                } catch (IOException | JSONException e) {
                    failed(AuthEvent.AUTH_USER_INFO_FINISH, e.getMessage());
                }
            }
        });
    }

    /** The sign-in page's address, with a new state and PKCE (S256) challenge. */
    private Uri authorizationUri(JSONObject configuration) {
        pendingState = randomString();
        pendingVerifier = randomString();
        String challenge;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pendingVerifier.getBytes(StandardCharsets.US_ASCII));
            challenge = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return Uri.parse(configuration.optString("authorization_endpoint")).buildUpon()
                .appendQueryParameter("client_id", clientId())
                .appendQueryParameter("redirect_uri", redirectUri())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("state", pendingState)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
    }

    private String clientId() {
        return context.getString(R.string.google_client_id);
    }

    private String redirectUri() {
        return context.getPackageName() + ":/oauth2redirect";
    }

    private String randomString() {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private SharedPreferences preferences() {
        if (preferences == null) {
            initialize();
        }
        return preferences;
    }

    private static JSONObject json(Response response) throws IOException, JSONException {
        String text = response.body() == null ? "" : response.body().string();
        return new JSONObject(text);
    }

    private void started(AuthEvent event) {
        AuthListener target = listener;
        mainHandler.post(() -> target.onEventStarted(this, event));
    }

    private void completed(AuthEvent event) {
        AuthListener target = listener;
        mainHandler.post(() -> target.onEventCompleted(this, event));
    }

    private void cancelled(AuthEvent event) {
        AuthListener target = listener;
        mainHandler.post(() -> target.onEventCancelled(this, event));
    }

    private void failed(AuthEvent event, String message) {
        AuthListener target = listener;
        mainHandler.post(() -> target.onEventFailed(this, event, new AuthException(String.valueOf(message))));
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
