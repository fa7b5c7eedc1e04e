/*
 * Receives push data messages and turns each one into a local change or broadcast, and holds the
 * helpers that send this device's instance ID token to remote services. onMessageReceived reads
 * the "type" key, maps it to an integer code and then switches on that code. Each branch reads its
 * own keys from the same data map and updates chat messages, contacts, avatars or settings, or
 * calls ContactSyncer, MessagingController or the job service. The token helpers share one
 * pattern: they ask FirebaseInstanceId for the current token, build a JSON body and POST it with
 * OkHttp. Results come back in asynchronous callbacks that either save the token or send a
 * broadcast with a numeric response code.
 */
package com.elvotra.siju;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;
import com.elvotra.siju.ProvidersEmails.MessagesJobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Handles incoming data messages and token changes through the FirebaseMessagingService callbacks,
 * and exposes static helpers that other parts of the app call to register or refresh the token.
 */
public class ServiceController extends FirebaseMessagingService{

    /**
     * Log tag shared by the instance callbacks and the static helpers.
     */
    private static final String TAG = "ServiceController";

    static {
        // Loads the native library when the class is first initialised, so UrlServices can be
        // called from refreshToken.
        System.loadLibrary("native-lib");
    }

    /**
     * Native lookup that returns the URL string for a key. refreshToken passes "refreshToken" and
     * uses the result directly as its request URL.
     */
    public  static native String UrlServices(String title);

    /**
     * Called on a background thread for each data message. It returns without doing anything when
     * the map is empty, the "desactivateKey" flag is set or there is no "type" key.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived " + remoteMessage.getData());
        // Settings are read once here and reused by several branches (account kind, internet flag,
        // last-seen and seen-receipt options).
        AppSettings accountSettings = AppSettings.getInstance(getApplicationContext());
        String action = remoteMessage.getData().get("type");

        // An empty data map skips all handling, including the type lookup that was already done
        // above.
        if ( remoteMessage.getData().size() > 0) {
            SharedPreferences sharedPreferences = SijuApplication.getInstance().getPreferences();
            // The preferences may be null. In that case the flag stays false and processing
            // continues rather than stopping.
            Boolean desactivateKey = false;
            if(sharedPreferences != null) {
                // When this stored flag is true, every incoming message is dropped before its type
                // is even checked.
                desactivateKey = sharedPreferences.getBoolean("desactivateKey", false);

                if (desactivateKey) {
                    Log.d(TAG, "forceUpdateVersion");
                    return;
                }
            }
            // Stays -1 for any unknown "type" string, which falls through to the default of the
            // second switch and does nothing.
            int type = -1;

            // Without a "type" key nothing can be dispatched, so the message is ignored.
            if( action == null) return;

            // Map the notification type to an action code
            switch (action){
                case "newChange":
                    type = 0;
                    break;
                case "new_message":
                    type = 1;
                    break;
                case "seenMessage":
                    type = 2;
                    break;
                case "recivedMessage":
                    type = 3;
                    break;
                case "sendTyping":
                    type = 4;
                    break;
                case "userState":
                    type = 5;
                    break;
                case "changeImage":
                    type = 6;
                    break;
                case "newVersion":
                    type = 7;
                    break;
                case "activateToken":
                    type = 8;
                    break;
                case "codeRegister":
                    type = 9;
                    break;
                case "invita":
                    type = 10;
                    break;
                case "payload":
                    type = 11;
                    break;
                case "confirmPhone":
                    type = 12;
                    break;
                case "confirmTokenCuba":
                    type = 13;
                    break;
                default:
                    break;
            }

            // Dispatches on the code set above. For example, "new_message" becomes 1 and reaches
            // the incoming-chat branch. Variables such as value, username and timeDate are
            // declared once for the whole switch block, so later cases reuse them.
            switch (type){
                // Sends the "value" code, together with the current token, to the token-update
                // endpoint. Nothing is sent when the value is missing or empty.
                case 13:
                    String value =  remoteMessage.getData().get("value");
                    if (value != null && !value.isEmpty()) {
                        updateToken(getApplicationContext(), value);
                    }
                    break;
                // The same "value" field goes down one of two paths depending on the account kind:
                // registerAccount when isNautaAccount() is true, otherwise
                // ContactSyncer.confirmToken.
                case 12:
                    String value_confirmPhone =  remoteMessage.getData().get("value");
                    if (value_confirmPhone != null && !value_confirmPhone.isEmpty()) {
                        if (accountSettings.isNautaAccount()) {
                            registerAccount(getApplicationContext(), value_confirmPhone);
                        }else{
                            ContactSyncer contactSyncer = new ContactSyncer();
                            contactSyncer.confirmToken(getApplicationContext(), value_confirmPhone);
                        }
                    }
                    break;
                // Hands the raw "payload" value string to ContactSyncer for processing. Empty or
                // missing values are skipped.
                case 11:
                    String value_payload =  remoteMessage.getData().get("value");
                    if (value_payload != null && !value_payload.isEmpty()) {
                        ContactSyncer contactSyncer = new ContactSyncer();
                        contactSyncer.processPayload(getApplicationContext(),value_payload );
                    }
                    break;
                // Stores an invitation as a local EmailEntity built from the "email", "name" and
                // "text" keys, saved straight away.
                case 10:
                    String email =  remoteMessage.getData().get("email");
                    String name_name =  remoteMessage.getData().get("name");
                    String text =  remoteMessage.getData().get("text");

                    EmailEntity emailEntity =  new EmailEntity(text, email, name_name, 3, 7, "");
                    emailEntity.save();

                    break;
                // Saves a registration code only when one is present and not empty.
                case 9:
                    String code = remoteMessage.getData().get("value");
                    if (code != null && !code.isEmpty()){
                        AppSettings.saveCode(code);
                    }
                    break;
                // Confirms a token through ContactSyncer, using the same call as the non-Nauta
                // path of code 12.
                case 8:
                    String token = remoteMessage.getData().get("value");
                    if (token != null && !token.isEmpty()) {
                        ContactSyncer contactSyncer = new ContactSyncer();
                        contactSyncer.confirmToken(getApplicationContext(), token);
                    }
                    break;
                // Version notice. A missing or empty "force" key does nothing at all: no broadcast
                // and no change to the deactivated setting.
                case 7:
                    String forceUpdate = remoteMessage.getData().get("force");
                    if (forceUpdate != null && !forceUpdate.isEmpty()){
                        boolean replace = false;
                        // Only the exact string "true" counts as forced. It broadcasts 100015 and
                        // deactivates the app. Any other non-empty value, for example "false",
                        // broadcasts 100014 and sets deactivated to false.
                        if (forceUpdate.equals("true")){
                            replace = true;
                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.new_version");
                            intent.putExtra("response", 100015);
                            sendBroadcast(intent);
                        }else{
                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.new_version");
                            intent.putExtra("response", 100014);
                            sendBroadcast(intent);
                        }
                        // Persists the forced state so that it outlives this message.
                        AppSettings.setDeactivated(replace);
                    }
                    break;
                // Profile image change. The user is looked up by the username key, and the large
                // and thumbnail images are refreshed only when they differ from local state or the
                // file is missing.
                case 6:
                    String username = remoteMessage.getData().get(MainActivity.J_username());
                    String nameImage = remoteMessage.getData().get("nameImage");
                    Log.d(TAG, "CHANGE_IMAGE " + username + " " + nameImage);
                    if (username != null && nameImage != null) {
                        try {
                            // Every failure in this block, including a user that cannot be found,
                            // is swallowed by the empty catch below.
                            User user = ContactManager.getInstance(getApplicationContext()).getUserByEmail(username);
                            if (!nameImage.isEmpty() && nameImage.contains(".jpg") ) {

                                // Resets the large avatar when the image name changed or the
                                // cached large file no longer exists. Clearing largeAvatar makes
                                // it count as not yet downloaded.
                                if (!user.getPictureProfilePath().equals(nameImage) || !new File(user.largeAvatar).exists())  {
                                    user.setPictureProfilePath(nameImage);
                                    user.largeAvatar = "";

                                    // Users with no stored row id end the whole message handling
                                    // here, so no thumbnail download happens for them.
                                    if(user.getId() == null || user.getId() == 0) return;
                                    // The change is written through a freshly loaded row, so the
                                    // saved record is the stored copy and not the in-memory
                                    // contact.
                                    User userAux = User.findById(User.class, user.getId());
                                    userAux.setPictureProfilePath(nameImage);
                                    userAux.largeAvatar = "";
                                    userAux.saveUser(getApplicationContext());
                                }

                                // Derives the thumbnail name from the full image name, for example
                                // "pic.jpg" becomes "pic80x80.jpg". String.replace changes every
                                // ".jpg" occurrence, not only the last one.
                                nameImage = nameImage.replace(".jpg", "80x80.jpg");

                                if (!nameImage.isEmpty() && nameImage.contains(".jpg")) {
                                    // Downloads the thumbnail when none is recorded, the recorded
                                    // name differs, or the avatar file is gone.
                                    if (user.thumbnailProfilePath == null || !user.thumbnailProfilePath.equals(nameImage) || !new File(user.avatar).exists()) {
                                        user.downloadPicture(getApplicationContext(), nameImage, false, null);
                                    }
                                }
                            }
                        }catch (Exception ignored){}
                    }
                    break;
                // Last-seen update. It is skipped when isNautaAccount() holds without internet, or
                // when showing last-seen time is turned off in settings.
                case 5:
                    if (accountSettings.isNautaAccount() && !accountSettings.isInternet()) return;
                    if (!accountSettings.isLastTimeView()) return;


                    username = remoteMessage.getData().get(MainActivity.J_username());
                    String timeDate = remoteMessage.getData().get("timeDate");
                    String timeDateAux = remoteMessage.getData().get("tDD");

                    // "timeDate" takes priority. "tDD" is used only when "timeDate" is absent.
                    // Non-numeric values raise NumberFormatException, which is printed and does
                    // nothing else.
                    if (username != null && timeDate != null) {
                        try {
                            User.setLastView(getApplicationContext(), username, Long.valueOf(timeDate));
                            ContactSyncer contactSyncer = new ContactSyncer();
                            contactSyncer.updateLastView(this, username, Long.valueOf(timeDate));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }else if (username != null && timeDateAux != null) {
                        try {
                            User.setLastView(getApplicationContext(), username, Long.valueOf(timeDateAux));
                            ContactSyncer contactSyncer = new ContactSyncer();
                            contactSyncer.updateLastView(this, username, Long.valueOf(timeDateAux));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                // Typing indicator. The user counts as typing only when value equals "typing"
                // exactly; any other value clears the indicator.
                case 4:
                    username =  remoteMessage.getData().get(MainActivity.J_username());
                    value =  remoteMessage.getData().get("value");
                    Log.d(TAG, "SEND_TYPING " + username + " " +value);
                    if (username != null && value != null) {
                        try {
                            ContactSyncer contactSyncer = new ContactSyncer();
                            contactSyncer.notifyTyping(this, username, value.contentEquals("typing"));
                        } catch (Exception ignored) {}
                    }
                    break;
                // Delivery receipt for one of this user's own sent messages (isMe=1), matched by
                // its unique id in value.
                case 3:
                    username =  remoteMessage.getData().get(MainActivity.J_username());
                    value =  remoteMessage.getData().get(MainActivity.J_value());
                    timeDate =  remoteMessage.getData().get("timeDate");

                    if ( username != null && value != null) {
                        // Finds the sent message by its unique id. The list can be empty, in which
                        // case only the typing indicator is cleared below.
                        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "idUnique = ? AND isMe=1", value);

                        if (messages.size() > 0 && messages.get(0) != null) {
                            // State 5 is the value the seen branch below assigns. Skipping such
                            // messages stops a late delivery receipt from downgrading a message
                            // already marked seen.
                            if (messages.get(0).state != 5) {
                                Log.d(TAG, "Update recibed " + value);

                                ChatMessage chatMessage = messages.get(0);
                                // A malformed timeDate leaves timeReceive and last-seen unchanged,
                                // but the status change is still saved.
                                chatMessage.state = MainActivity.ConstMessageStatusRECIBED();
                                if (timeDate != null) {
                                    try {
                                        chatMessage.timeReceive = Long.valueOf(timeDate);
                                        User.setLastView(getApplicationContext(), username, Long.valueOf(timeDate));
                                        ContactSyncer contactSyncer = new ContactSyncer();
                                        contactSyncer.updateLastView(this, username, Long.valueOf(timeDate));
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                                chatMessage.save();
                                // Sets the shared flag read by ChatActivity, and the broadcast
                                // below carries the updated message for live views.
                                ChatActivity.messagesChanged = true;

                                Intent intent = new Intent();
                                intent.setAction("com.elvotra.siju.actions.update_message");
                                intent.putExtra(IntentKeys.ExtraKeys.MESSAGE, chatMessage);

                                getApplicationContext().sendBroadcast(intent);

                            }
                        }
                        // A delivery receipt also clears any typing indicator for that user,
                        // whether or not a message was updated.
                        ContactSyncer contactSyncer = new ContactSyncer();
                        contactSyncer.notifyTyping(this, username, false);
                    }
                    break;
                // Seen receipt. It matches own sent messages from this contact with the given
                // unique id that are not yet in state 5.
                case 2:
                    username =  remoteMessage.getData().get("username");
                    String value_unique =  remoteMessage.getData().get("unique");
                    timeDate =  remoteMessage.getData().get("timeDate");

                    // With seen receipts turned off in settings, the whole seen update is ignored.
                    if (!accountSettings.isSeenMessage()) return;
                    if ( username != null && value_unique != null) {
                        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "email = ? AND idUnique = ? AND isMe=1 AND state != 5", username, value_unique);

                        // No matching unsent-as-seen message means nothing to update, and the
                        // catch-up pass below is skipped as well.
                        if (messages.size() == 0) return;

                        for (int i = 0; i < messages.size(); i++) {
                            Log.d(TAG, "Update seen " + value_unique);
                            messages.get(i).state = 5;
                            if (timeDate != null) {
                                try {
                                    messages.get(i).timeSeen = Long.valueOf(timeDate);
                                    User.setLastView(getApplicationContext(), username, Long.valueOf(timeDate));
                                    ContactSyncer contactSyncer = new ContactSyncer();
                                    contactSyncer.updateLastView(this, username, Long.valueOf(timeDate));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            messages.get(i).save();
                            ChatActivity.messagesChanged = true;

                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.update_message");
                            intent.putExtra(IntentKeys.ExtraKeys.MESSAGE, messages.get(i));

                            getApplicationContext().sendBroadcast(intent);
                        }

                        // Catch-up pass. Older own messages to the same contact still in state 4,
                        // whose id is below the first matched message, are also marked seen. For
                        // example, if the matched message has id 40, earlier messages with ids
                        // such as 37 and 39 in state 4 become state 5.
                        List<ChatMessage> messagesConfirmSeen = ChatMessage.find(ChatMessage.class, "email = ? AND isMe=1 AND state = 4 AND id < ?", username, String.valueOf(messages.get(0).getId()));

                        Log.d(TAG, "messagesConfirmSeen " + messages.size());
                        for (int i = 0; i < messagesConfirmSeen.size(); i++) {

                            messagesConfirmSeen.get(i).state = 5;
                            messagesConfirmSeen.get(i).save();
                            ChatActivity.messagesChanged = true;

                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.update_message");
                            intent.putExtra(IntentKeys.ExtraKeys.MESSAGE, messagesConfirmSeen.get(i));

                            getApplicationContext().sendBroadcast(intent);
                        }
                    }
                    break;
                // Incoming chat message. All visible notifications from the app are cancelled
                // first, before the new one is saved.
                case 1:
                    if (remoteMessage.getData().size() > 0) {

                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                        String message =  remoteMessage.getData().get("message");
                        username =  remoteMessage.getData().get("username");
                        String name =  remoteMessage.getData().get("name");
                        String date =  remoteMessage.getData().get("date");
                        String value_unique_message =  remoteMessage.getData().get("unique");
                        String messageType =  remoteMessage.getData().get("messageType");
                        String quotedMessage =  remoteMessage.getData().get("quotedMessage");
                        String imageBackground =  remoteMessage.getData().get("background");

                        // Saves the chat only when sender, message, date and unique id are all
                        // present and the sender is not blacklisted. Name, type, quote and
                        // background may be null.
                        if (username != null && !ContactManager.getInstance(this).isEmailBlacklisted(username) && message != null && date != null && value_unique_message != null) {
                            MessagingController.getInstance(this, accountSettings).saveIncomingChat(accountSettings, message, username, date, value_unique_message, name, messageType, quotedMessage, imageBackground, true, 0);

                        }
                    }
                    break;
                // Change notice. Passes "historyId", which may be null, to the job service that
                // searches for changes.
                case 0:
                    if (remoteMessage.getData().size() > 0){
                        String historyId = remoteMessage.getData().get("historyId");
                        MessagesJobIntentService.searchChanges(this.getApplicationContext(), historyId);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Called when the messaging token changes. The new token is reported to the server through
     * refreshToken together with the stored old one.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        refreshToken(s);
    }

    /**
     * Only logs the upstream message id after the base class handling.
     */
    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d(TAG, "onMessageSent: " + s);
        if (s != null){
            if (!s.isEmpty()){
            }
        }


    }

    /**
     * Only logs the failed message id and error after the base class handling.
     */
    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        Log.d(TAG, "Error send Message: " + s + " " + e.getMessage());
        if (e instanceof SendException) {
        }
    }

    /**
     * Asks the server to push a notification to another user. The outcome is reported as a
     * "send_notification" broadcast with 100010 on success and 100003 on any failure.
     */
    public static void sendNotificationToClient(Context context, String notification, String usernameTo, String value, String username){
        // Returns without sending anything, and without a broadcast, when isNautaAccount() holds
        // and there is no internet.
        if (AppSettings.getInstance(context).isNautaAccount() && !AppSettings.getInstance(context).isInternet()) return;
        // The token arrives asynchronously. If the task fails or gives no result, the callback
        // returns with no broadcast.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            if (task.getResult() == null) return;

            String token = task.getResult().getToken();
            String email = SijuApplication.getInstance().getPreferences().getString(PrefKeys.emailKey(), "");

            // The request is sent only when an email is stored for this user and the target is not
            // blacklisted.
            if (email != null && !email.isEmpty() && !ContactManager.getInstance(context).isEmailBlacklisted(usernameTo)) {
                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient okHttpClient = new OkHttpClient();

                // JSONObject.quote escapes and wraps each value, so quotes or backslashes in user
                // input cannot break the JSON structure.
                String json = "{\"username\":" + JSONObject.quote(username) + ",\"usernameTo\":" + JSONObject.quote(usernameTo) + ",\"value\":" + JSONObject.quote(value)
                        + ",\"token\":" + JSONObject.quote(token) + ",\"notification\":" + JSONObject.quote(notification) + "}";
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url("https://service.example:8081/Clientes.svc/sendNotificationToClient")
                        .post(body)
                        .build();
                // enqueue runs the call on OkHttp's own threads. Both callbacks broadcast through
                // the captured context.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        call.cancel();
                        if (context != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.send_notification");
                            intent.putExtra("response", 100003);
                            context.sendBroadcast(intent);
                        }
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so it is kept in jsonData for parsing.
                        String jsonData = response.body().string();
                        try {
                            JSONObject Jobject = new JSONObject(jsonData);
                            Log.d("response Notification", Jobject.toString());
                            // Success needs the result object and a state value of "ok". Any other
                            // reply falls through to the failure broadcast below.
                            if (Jobject.toString().contains("sendNotificationToClientResult")
                                    && Jobject.getJSONObject("sendNotificationToClientResult").getString(MainActivity.S_state()).equals("ok")
                                    && context != null) {
                                Intent intent = new Intent();
                                intent.setAction("com.elvotra.siju.actions.send_notification");
                                intent.putExtra("response", 100010);
                                context.sendBroadcast(intent);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (context != null) {
                                Intent intent = new Intent();
                                intent.setAction("com.elvotra.siju.actions.send_notification");
                                intent.putExtra("response", 100003);
                                context.sendBroadcast(intent);
                                return;
                            }
                        }
                        // Reached when parsing worked but the state was not "ok", or the result
                        // key was missing.
                        if (context != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.actions.send_notification");
                            intent.putExtra("response", 100003);
                            context.sendBroadcast(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the token and email to the account service, but only for accounts where
     * isNautaAccount() is true.
     */
    public static void startRegistration(Context context){
        Log.d(TAG, "startRegistration");
        // Other account kinds return straight away, without fetching a token or sending a
        // broadcast.
        if (!AppSettings.getInstance(context).isNautaAccount()){
            Log.d(TAG, "startRegistration abort");
            return;
        }
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient okHttpClient = new OkHttpClient();
        // A failed or empty token task broadcasts "google_play_error" so the UI can react, and
        // nothing is sent.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {

            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.actions.google_play_error");
                context.sendBroadcast(intent);
                return;
            }
            // Get new Instance ID token
            if (task.getResult() == null) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.actions.google_play_error");
                context.sendBroadcast(intent);
                return;
            }

            String token = task.getResult().getToken();
            String email = AppSettings.getInstance(context).getEmail();

            // The body is built by JsonRequests from the token and the email stored in settings.
            String json = JsonRequests.tokenUserJson(token, email);
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url("https://accounts.example:3000/vU")
                    .post(body)
                    .build();

            // A network failure is only printed, so the caller gets no broadcast either way.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    call.cancel();
                }

                @Override public void onResponse(Call call, Response response) {
                    try {
                        String jsonData = null;
                        if (response.body() != null) {
                            jsonData = response.body().string();
                        }

                        Log.d(TAG, "startRegistration" + jsonData);
                        if (jsonData == null) return;
                        new JSONObject(jsonData).getString("status").equals("ok");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            });
        });
    }

    /**
     * Registers the account with phone, token, email, display name, province id and the code
     * received in a push message. On an "ok" status it marks the account as a business account.
     */
    public void registerAccount(Context context, String resendCode){
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient okHttpClient = new OkHttpClient();
        // Uses the same token-failure handling as startRegistration, broadcasting
        // "google_play_error".
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {

            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.actions.google_play_error");
                context.sendBroadcast(intent);
                return;
            }
            // Get new Instance ID token
            if (task.getResult() == null) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.actions.google_play_error");
                context.sendBroadcast(intent);
                return;
            }

            String token = task.getResult().getToken();
            // All profile fields are read from settings at callback time, after the token is
            // available, not when this method is called.
            String email = AppSettings.getInstance(context).getEmail();
            String phone = AppSettings.getInstance(context).getPhone();
            String name = AppSettings.getInstance(context).getDisplayName();
            int provinceId = AppSettings.getInstance(context).getProvince();

            String json = JsonRequests.registerJson(phone, token, email, name, resendCode, String.valueOf(provinceId));
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url("https://accounts.example:3000/aU")
                    .post(body)
                    .build();

            // Network failures are only printed. A non-"ok" status leaves the business-account
            // flag unchanged.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    call.cancel();
                }

                @Override public void onResponse(Call call, Response response) {
                    try {
                        String jsonData = null;
                        if (response.body() != null) {
                            jsonData = response.body().string();
                        }

                        Log.d(TAG, "aU" + jsonData);
                        if (jsonData == null) return;
                        JSONObject Jobject = new JSONObject(jsonData);
                        // getString throws JSONException when "status" is missing, and that is
                        // caught and printed below.
                        if (Jobject.getString("status").equals("ok")) {
                            Log.d(TAG, "account OK ");
                            AppSettings.getInstance(context).setBusinessAccount(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            });
        });
    }

    /**
     * Sends the token only when isNautaAccount() holds and internet is available. Otherwise it
     * does nothing.
     */
    public static void updateNautaToken(Context context){
        if (AppSettings.getInstance(context).isNautaAccount() && AppSettings.getInstance(context).isInternet() ) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                sendNautaToken(task);
            });
        }

    }

    /**
     * Posts the current token for the stored email, but only when it differs from the token saved
     * under the token preference key.
     */
    private static void sendNautaToken(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) return;
        if (task.getResult() == null) return;

        String token = task.getResult().getToken();

        SharedPreferences sharedPreferences = SijuApplication.getInstance().getPreferences();
        String username = sharedPreferences.getString(PrefKeys.emailKey(), "");
        // Both values default to empty strings when no preference is stored.
        String oldToken = sharedPreferences.getString(PrefKeys.getKeyToken(), "");

        // An unchanged token stops here, so repeated calls do not resend the same value.
        if (token.equals(oldToken)){
            Log.d(TAG, "token.equals");
            return;
        }
        final MediaType JSON =  MediaType.parse("application/json; charset=utf-8");
        OkHttpClient okHttpClient = new OkHttpClient();

        // getString with a non-null default returns the default for a missing key, so this check
        // passes and an empty username is still sent.
        if (username == null) return;

        String json = "{\"username\":" + JSONObject.quote(username) + ",\"token\":" + JSONObject.quote(token) + "}";
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url("https://accounts.example:3000/uCUC")
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                try {
                    JSONObject Jobject = new JSONObject(jsonData);
                    Log.d("updateNautaToken", Jobject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends the stored username, the code from the push message and the current token. On an "ok"
     * status the token is saved through AppSettings.
     */
    public static void updateToken(Context context, String code){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            if (task.getResult() == null) return;

            String token = task.getResult().getToken();
            String username = SijuApplication.getInstance().getPreferences().getString(PrefKeys.emailKey(), "");

            final MediaType JSON =  MediaType.parse("application/json; charset=utf-8");
            OkHttpClient okHttpClient = new OkHttpClient();

            // The code is quoted as given. Callers in this class pass it only when it is
            // non-empty.
            String json = "{\"username\":" + JSONObject.quote(username) + ",\"code\":" + JSONObject.quote(code) + ",\"token\":" + JSONObject.quote(token) + "}";
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url("https://accounts.example:3000/uTUC")
                    .post(body)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    call.cancel();
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    String jsonData = response.body().string();
                    Log.d("response ", jsonData);
                    try {
                        String state = new JSONObject(jsonData).getString("status");
                        // Only a "status" of "ok" saves the token, so after a failed update the
                        // old saved token stays in place.
                        if (state != null && state.equals("ok")) {
                            Log.d(TAG, "update Token ");
                            AppSettings.getInstance(context).setToken(token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        });
    }

    /**
     * Reports a new token together with the old one so the server can replace it. Nothing is sent
     * until a username and an old token are both stored.
     */
    private void refreshToken(String token){

        SharedPreferences sharedPreferences = SijuApplication.getInstance().getPreferences();
        String username = sharedPreferences.getString(PrefKeys.emailKey(), "");
        String oldToken = sharedPreferences.getString(PrefKeys.getKeyToken(), "");

        // A first install with no saved token, or no logged-in email, skips the report entirely.
        if (username != null && !username.isEmpty()) {
            if (oldToken != null && !oldToken.isEmpty()) {

                final MediaType JSON =
                        MediaType.parse("application/json; charset=utf-8");
                OkHttpClient okHttpClient = new OkHttpClient();

                // The reply is expected under "refreshTokenResult", with a "state" of "ok" when
                // the change was accepted.
                String json = "{\"username\":" + JSONObject.quote(username) + ",\"token\":" + JSONObject.quote(token) + ",\"tokenOld\":" + JSONObject.quote(oldToken) + "}";
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(UrlServices("refreshToken"))
                        .post(body)
                        .build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        call.cancel();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String jsonData = response.body().string();
                        try {
                            JSONObject Jobject = new JSONObject(jsonData);
                            Log.d("responseJson", " ---> " + jsonData);
                            // A quick text check for the result key comes before reading it.
                            // Without the key nothing is saved and the old token stays stored.
                            if (jsonData.contains("refreshTokenResult")) {
                                String state = Jobject.getJSONObject("refreshTokenResult").getString("state");

                                if (state != null && state.equals("ok")) {
                                    AppSettings.getInstance(getApplicationContext()).setToken(token);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }
}
