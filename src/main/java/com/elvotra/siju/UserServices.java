/*
 * Asks a backend whether a contact runs a compatible app version and reacts on the given Activity,
 * using a URL produced by the native UrlServices method. checkVersion first gets the Firebase
 * instance token, then posts a JSON request with OkHttp. The response can show an outdated-version
 * notice or open registration for the contact. A network failure opens registration only when no
 * qualifying messages with that contact are stored.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserServices {

    static {
        // Loads native-lib when the class is first used, before UrlServices can be called.
        System.loadLibrary("native-lib");
    }


    /*
     * Verify the version used by the contact
     * */

    public static void checkVersion(AppSettings account, String email, final Activity activity) {

        // Skips the request when ChatUtils.isRecent says User.getLastQ(email) falls within the
        // window of 30.
        if (ChatUtils.isRecent(User.getLastQ(email), 30))
            return;


        // Values captured by the token callback and the HTTP callback below, both of which run
        // after checkVersion has returned.
        final MediaType type = MediaType.parse("application/json; charset=utf-8");
        final OkHttpClient client = new OkHttpClient();
        final AppSettings mAccount = account;
        final String mEmail = email;

        // A failed task or a null result ends here, so no request is sent.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
            if (!task.isSuccessful()) {
                return;
            }
            if (task.getResult() == null) {
                return;
            }

            String mToken = ((InstanceIdResult) task.getResult()).getToken();
            // The app version code sent with the request, the same 109 shown on the About screen.
            String mVersionCode = String.valueOf(109);
            String mRequestJSON = JsonRequests.findUserJson(mAccount.getEmail(), mToken, mVersionCode, mEmail);
            RequestBody body = RequestBody.create(type, mRequestJSON);
            Request request = new Request.Builder().url(UserServices.UrlServices("validateCompatibleVersion")).post(body).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    call.cancel();
                    // OkHttp callbacks run off the main thread, so the registration check is
                    // posted to the UI thread.
                    activity.runOnUiThread(() -> {
                        openRegistrationIfNew(mEmail, activity);
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        String json = response.body().string();
                        Log.d("validateVersion", json);
                        org.json.JSONObject jsonResponse = new org.json.JSONObject(json);
                        // Matching is done on the serialized text. A response that mentions
                        // validateCompatibleVersionResult and contains "update" anywhere shows the
                        // notice; otherwise "noRegister" opens registration. "update" is checked
                        // first.
                        if (jsonResponse.toString().contains("validateCompatibleVersionResult")) {
                            if (jsonResponse.toString().contains("update")) {
                                activity.runOnUiThread(() -> showOldVersionMessage(activity));
                            } else if (jsonResponse.toString().contains("noRegister")) {
                                RegistrationHelper.openRegistration(activity, mEmail);
                            }
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        });
    }

    /**
     * Requires the activity to be a ChatActivity; any other Activity makes the cast throw
     * ClassCastException.
     */
    private static void showOldVersionMessage(Activity activity) {
        ChatActivity chatActivity = (ChatActivity) activity;
        chatActivity.errorText.setText(chatActivity.getString(R.string.Your_contact_has_an_old_version));
        chatActivity.errorText.setVisibility(View.VISIBLE);
    }


    /**
     * Opens registration only when the contact has no stored ChatMessage rows other than those of
     * type 9.
     */
    private static void openRegistrationIfNew(String mEmail, Activity activity) {

        if (ChatMessage.count(ChatMessage.class, "email = ? and type != ?", new String[]{mEmail, "9"}) == 0) {
            RegistrationHelper.openRegistration(activity, mEmail);
        }
    }

    public static native String UrlServices(String url);

}
