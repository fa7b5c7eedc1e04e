/*
 * Sends sale posts and feed subscriptions to the post server and reads posts out of chat messages.
 * savePost and saveSubscription call onStart, build a JSON body and hand it to send. send posts it
 * asynchronously with OkHttp and maps the reply to onSuccess or onError, always followed by
 * onFinish. The single instance shares one OkHttpClient. Its settings field is replaced on each
 * getInstance call and is read only by generateId. search parses a list reply without storing
 * anything.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatMessage;
import com.elvotra.siju.JsonRequests;
import com.elvotra.siju.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sale posts and post-feed subscriptions: the drafts kept on the device and what is sent to the
 * post server (the app's service methods "newPost" and "advertisement"). Callbacks arrive on
 * OkHttp's thread.
 */
public class PostRepository {

    private static final String TAG = "PostRepository";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static PostRepository instance;

    private final OkHttpClient client = new OkHttpClient();
    private AppSettings settings;

    /** How a send to the post server goes. onFinish follows onSuccess or onError. */
    public interface PostSaveCallback {
        void onStart(AppSettings settings);

        void onError(AppSettings settings, Exception e);

        void onSuccess(AppSettings settings);

        default void onProgress(AppSettings settings) {
        }

        default void onFinish(AppSettings settings) {
        }
    }

    private PostRepository(AppSettings settings) {
        this.settings = settings;
    }

    public static synchronized PostRepository getInstance(Context context, AppSettings settings) {
        if (instance == null) {
            instance = new PostRepository(settings);
        }
        // Replaced on every call, even when the instance already exists, so generateId uses the
        // account passed most recently.
        instance.settings = settings;
        return instance;
    }

    /** A code unique to this account and moment: the account's e-mail and the creation time. */
    public String generateId(Long createdMs) {
        // For createdMs 1234 the result is the account's e-mail followed by "_1234"; a null time
        // gives "_null".
        return settings.getEmail() + "_" + createdMs;
    }

    public void deleteDraft(Long id) {
        PostDraft draft = PostDraft.findById(PostDraft.class, id);
        if (draft != null) {
            draft.delete();
        }
    }

    /** Sends the post with its pictures; once the server accepts it the draft is no longer pending. */
    public void savePost(AppSettings settings, final PostDraft draft, final PostSaveCallback callback) {
        callback.onStart(settings);
        // An empty or missing phone on the draft falls back to the account's phone number.
        String phone = draft.phone == null || draft.phone.isEmpty() ? settings.getPhone() : draft.phone;
        String json = JsonRequests.newPostJson(draft.postId, draft.categoryId, draft.subCategoryId, draft.price,
                draft.currency, draft.email, escaped(draft.title), phone, picture(draft.picture1), picture(draft.picture2),
                picture(draft.picture3), draft.transport == 1, draft.province, draft.isNew == 1, escaped(draft.description));
        // This runs on OkHttp's thread before onSuccess, so the draft is already saved as no
        // longer pending by the time the caller hears of success.
        send("newPost", json, settings, callback, () -> {
            draft.pending = 0;
            draft.save();
        });
    }

    public void saveSubscription(AppSettings settings, Subscription subscription, PostSaveCallback callback) {
        callback.onStart(settings);
        // onProgress fires right after onStart; a subscription reports no other progress.
        callback.onProgress(settings);
        send("advertisement", JsonRequests.advertisementJson(subscription, settings.getProvince()), settings,
                callback, null);
    }

    /**
     * The posts a type-19 message carries: its JSON value is the post server's list reply,
     * {"result":[...]}, each post with the fields a new post is sent with. Not stored.
     */
    public List<PostDraft> search(ChatMessage message) {
        List<PostDraft> posts = new ArrayList<>();
        JSONArray result = message.getJSONValue().optJSONArray("result");
        // A message with no result array yields an empty list, and entries that are not objects
        // are skipped.
        for (int i = 0; result != null && i < result.length(); i++) {
            JSONObject post = result.optJSONObject(i);
            if (post == null) continue;
            // Missing fields take the opt defaults: empty strings, 0 and false. The price is read
            // as a double and narrowed to float, pending is false and createdMs is 0.
            PostDraft found = new PostDraft(post.optString("title"), post.optString("unique"), false,
                    post.optString("description"), post.optInt("cat"), post.optInt("sub"),
                    (float) post.optDouble("price", 0), post.optInt("curr"), "", post.optString("mail"),
                    post.optBoolean("isNew"), post.optBoolean("transport"), 0L, post.optString("phone"), 0, "",
                    post.optInt("provincie"));
            posts.add(found);
        }
        return posts;
    }

    /** The user's text as a JSON string's content (newPostJson writes values as they are). */
    private static String escaped(String text) {
        String quoted = JSONObject.quote(text == null ? "" : text);
        // JSONObject.quote escapes the text and wraps it in quotes, and the outer quotes are then
        // cut off: for a"b, quote gives "a\"b" and a\"b is returned.
        return quoted.substring(1, quoted.length() - 1);
    }

    /** A picture as the server takes it: the file's bytes in Base64, or "" for an empty slot. */
    private static String picture(String path) {
        try {
            // NO_WRAP keeps the Base64 on one line. An unreadable file is logged and sent as "",
            // so the post still goes out without that picture.
            return path == null ? "" : Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "picture " + path, e);
            return "";
        }
    }

    /** Posts to the service method; the reply {"<method>Result":{"state":"ok"}} is success. */
    private void send(final String method, String json, final AppSettings settings,
                      final PostSaveCallback callback, final Runnable onAccepted) {
        Request request = new Request.Builder()
                .url(MainActivity.UrlServices(method))
                .post(RequestBody.create(JSON, json))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(settings, e);
                callback.onFinish(settings);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A reply that is not JSON, or that lacks the <method>Result object or its
                    // state, throws JSONException and reaches onError just like a refused state.
                    String state = new JSONObject(response.body().string())
                            .getJSONObject(method + "Result").getString("state");
                    if (!state.equals("ok")) {
                        throw new IOException(method + ": " + state);
                    }
                    if (onAccepted != null) {
                        onAccepted.run();
                    }
                    callback.onSuccess(settings);
                } catch (JSONException | IOException e) {
                    callback.onError(settings, e);
                } finally {
                    // finally closes the response and calls onFinish exactly once for every reply,
                    // whether it ended in success or in error.
                    response.close();
                    callback.onFinish(settings);
                }
            }
        });
    }
}
