/*
 * Application subclass that keeps a static reference to itself, a lazily created encrypted
 * preference store and a static list of pending chat messages. onCreate sets up shared services,
 * chooses reminder scheduling from the business-account flag in AppSettings, and registers a
 * foreground/background listener. When the app becomes active, accounts that are not Nauta and
 * have an email trigger a mail change search and a version check; presence is connected for every
 * account, with AppSettings applying its own checks. When it goes inactive, presence is
 * disconnected. The version check reply is stored through AppSettings.setVersionValid.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.Subscription.billing.BillingClientLifecycle;
import com.elvotra.siju.stickers.emoji.DefaultEmojiProvider;
import com.elvotra.siju.stickers.emoji.EmojiInstaller;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SijuApplication extends com.orm.SugarApp {

    /**
     * Created on first getPreferences call and reused; AppSettings reads credentials and purchase
     * flags from it.
     */
    private com.securepreferences.SecurePreferences sharedPrefs;
    /**
     * Volatile so a context assigned in onCreate is visible to other threads that read it.
     */
    public static volatile Context appContext;
    /**
     * Set to true when the app goes inactive and back to false when it becomes active.
     */
    private static boolean loadingMessages;

    /**
     * Assigned in the constructor, which the platform runs before onCreate, so getInstance already
     * works while onCreate and AppSettings use it.
     */
    private static SijuApplication instance;

    public Auth auth;

    public native String xxx();

    static {
        // Loads the native library that implements xxx(), used by getPreferences.
        System.loadLibrary("native-lib");
    }

    /**
     * Null until onCreate runs, so the add and remove helpers do nothing before then.
     */
    private static List<ChatMessage> pendingMessages;

    public static int getDialogTheme(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the same "themeKey" that AppSettings.setTheme writes; only the exact light theme
        // name selects the light dialog style.
        String app_theme = settings.getString("themeKey", "AppThemeLight");
        if(app_theme!=null && app_theme.equals("AppThemeLight"))
        {
            return R.style.Theme_Dialog ;
        }
        else
        {
            return R.style.Theme_Dialog_Dark;
        }
    }

    public static void addPendingMessage(ChatMessage message) {
        if (pendingMessages != null) {
            pendingMessages.add(message);
        }
    }

    public static void removeMessagesByRoom(Long roomId) {
        if (pendingMessages != null) {
            // After a removal, i is decremented so the element that shifted into slot i is checked
            // too. For example, rooms [1, 1, 2] with roomId 1 removes both entries of room 1 and
            // keeps room 2. Null entries are skipped.
            for (int i = 0; i < pendingMessages.size(); i++) {
                if (pendingMessages.get(i) != null) {
                    if (pendingMessages.get(i).roomID.equals(roomId)) {
                        pendingMessages.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    public static void removeMessagesByEmail(String email) {
        if (pendingMessages != null) {
            // Same index-adjusting removal as removeMessagesByRoom, matching on email instead.
            for (int i = 0; i < pendingMessages.size(); i++) {
                if (pendingMessages.get(i) != null) {
                    if (pendingMessages.get(i).email.equals(email)) {
                        pendingMessages.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    public SijuApplication() {
        instance = this;
    }

    public static SijuApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes stored in them can load
        // during startup.
        MultiDex.install(this);
    }

    public BillingClientLifecycle getBillingLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    public SharedPreferences getPreferences() {
        if (sharedPrefs == null) {
            // Built once with the native xxx() value and cached, so every caller shares the same
            // store object.
            sharedPrefs = new com.securepreferences.SecurePreferences(this, "", xxx());
            com.securepreferences.SecurePreferences.setLoggingEnabled(true);
        }
        return sharedPrefs;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        loadingMessages = false;
        // Created before any component can add pending messages.
        pendingMessages = new ArrayList<>();
        auth = new Auth(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/MyriadPro-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        AppContext.setContext(this);
        com.github.tamir7.contacts.Contacts.initialize(this);
        EmojiInstaller.install(new DefaultEmojiProvider());

        // auth is created a few lines above, so this call must stay after that assignment.
        getInstance().auth.initialize();
        // Business accounts keep the reminder scheduled and all others cancel it, every time the
        // process starts.
        boolean isBusinessAccount = AppSettings.getInstance(this).getBusinessAccount();
        if (isBusinessAccount) {
            ReminderScheduler.schedule(SijuApplication.this);
        } else {
            ReminderScheduler.cancel(SijuApplication.this);
        }

        AppStateMonitor.register(this, new AppStateMonitor.Listener() {

            // A failed token task broadcasts the google_play_error action, and a null result sends
            // nothing; otherwise the version check is posted.
            private void handleInstanceId(final Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("SijuApplication", "getInstanceId failed", task.getException());
                    Intent iplay = new Intent();
                    iplay.setAction("com.elvotra.siju.actions.google_play_error");
                    sendBroadcast(iplay);
                    return;
                }

                if (task.getResult() == null) {
                    return;
                }
                // Get new Instance ID token
                InstanceIdResult token = task.getResult();
                String version = AppSettings.getVersionName(SijuApplication.this);
                String email = AppSettings.getInstance(SijuApplication.this).getEmail();
                // The version name, account email, Firebase token and the literal 109 form the
                // JSON body of the version check.
                final String json = JsonRequests.versionCheckJson(email, token.getToken(), version, 109);
                postJson("https://api.example:8081/Clientes.svc/checkVersion", json);
            }

            @Override
            public void onActive() {

                // Nauta accounts skip the mail change search and the version check.
                boolean beta = AppSettings.getInstance(SijuApplication.this).isNautaAccount();
                if (!beta && !AppSettings.getInstance(SijuApplication.this).getEmail().isEmpty()) {
                    Log.d("SijuApplication", "searchChanges");
                    com.elvotra.siju.ProvidersEmails.MessagesJobIntentService.searchChanges(SijuApplication.this, null);
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        handleInstanceId(task);
                    });
                }
                // Runs for every account; connect itself skips Nauta accounts with internet off
                // and accounts with no email.
                AppSettings.getInstance(SijuApplication.this).connect(SijuApplication.this);
                loadingMessages = false;
            }

            @Override
            public void onInactive() {
                loadingMessages = true;
                AppSettings.getInstance(SijuApplication.this).disconnect(SijuApplication.this);
            }
        });


    }


    /**
     * Posts the JSON asynchronously. A reply containing "checkVersionResult" is read for its
     * "timeObsolete" value: 0 marks the version valid, and any other number, such as 3, marks it
     * invalid. Parse and IO errors are only printed.
     */
    void postJson(String url, String json) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Log.d("SijuApplication", url + " " + json);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final String jsonData = response.body().string();
                    Log.d("SijuApplication", " ---> " + jsonData);
                    JSONObject Jobject = new JSONObject(jsonData);
                    if (jsonData.contains("checkVersionResult")) {
                        JSONObject Jresult = Jobject.getJSONObject("checkVersionResult");
                        int p2 = Jresult.getInt("timeObsolete");
                        AppSettings.getInstance(SijuApplication.this).setVersionValid(SijuApplication.this, p2 == 0 ? true : false);
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
