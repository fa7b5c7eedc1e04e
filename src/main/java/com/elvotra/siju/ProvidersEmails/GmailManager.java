/*
 * Drives a Gmail account through its REST API with OkHttp. It finds or creates the app's user
 * labels, subscribes a Pub/Sub topic to one label with an include watch and then posts an exclude
 * watch, sets up and clears filters that route app mail into those labels, and builds and sends
 * MIME messages. Every request carries the application's auth interceptor, and every listener call
 * happens on an OkHttp callback thread. Label ids found or created are kept in fields that the
 * filter methods read later, and the label lookup fills the list the exclude watch uses, so
 * findOrCreateLabel must finish before those steps.
 */
package com.elvotra.siju.ProvidersEmails;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatMessage;
import com.elvotra.siju.SijuApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GmailManager {
    private static final String TAG = "b";

    /**
     * Passed unchanged to onEmailSent and onEmailFailed together with context; the callbacks read
     * these fields when the response arrives, so the caller must set them before sendEmail and
     * keep them until the listener is called.
     */
    public AppSettings store;
    public List<ChatMessage> sourceItems, targetItems;
    public Context context;

    /**
     * Name of the user label looked up or created for NEW_MESSAGES, matched exactly and
     * case-sensitively; static, so all instances share it.
     */
    public static String appLabel = "SIJU";

    /**
     * Empty until findOrCreateLabel finds or creates the label; createSentFilter and createFilters
     * embed whatever value is current when they are called.
     */
    public String newMessagesLabelId = "";
    public String confirmationsLabelId = "";

    /**
     * Pub/Sub topic names sent as topicName in both watch requests, chosen by WatchType.
     */
    private String newMessagesTopic = "projects/YOUR_PROJECT_ID/topics/iosAndroid";
    private String confirmationsTopic = "projects/YOUR_PROJECT_ID/topics/iosAndoidConfim";

    /**
     * Label name used for CONFIRMATIONS, handled the same way as appLabel.
     */
    public static  String confirmationsLabel = "SIJUConfirmations";

    /**
     * Ids of user labels other than appLabel, collected only by a NEW_MESSAGES lookup and appended
     * to the exclude list; any lookup, including a CONFIRMATIONS one, first replaces it with an
     * empty list.
     */
    private List<String> userLabelIds = new ArrayList<>();

    // Builds the MimeMessage to send from the given parameters
    public static MimeMessage buildMessage(String[] to,
                                           String from,
                                           String description,
                                           String subject,
                                           String messageText,
                                           File attachment,
                                           String secret)
            throws UnsupportedEncodingException, MessagingException {

        // The joined string serves both the log line and, when there is more than one recipient,
        // the address parsing in addRecipients.
        String toString = TextUtils.join(",", to);
        Log.d(TAG, "send email " +
                "Para " + toString +
                "\n Asunto " + subject+
                "\n Texto " + messageText+
                "\n Descripción " + description);

        // The session has no properties and is used only to create the message; sending goes
        // through the Gmail API in sendEmail, not through a JavaMail transport.
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);

        MimeMessage message = new MimeMessage(session);

        // description becomes the display name shown beside the from address.
        message.setFrom(new InternetAddress(from, description));
        message.setSubject(subject);
        if (to.length == 1) {
            message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to[0]));
        } else {
            message.addRecipients(MimeMessage.RecipientType.TO, toString);
        }
        message.setHeader("X-Mailer", "SIJU");
        // The secret value travels in the In-Reply-To header of every message built here.
        message.setHeader("In-Reply-To", secret);
        message.setHeader("Content-Transfer-Encoding", "quoted-printable");

        // With an attachment the body becomes multipart: the UTF-8 text part first, then a file
        // part named after the file, whose content type comes from the FileDataSource.
        if (attachment != null) {
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(messageText, "text/plain; charset=utf-8");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);

            mimeBodyPart = new MimeBodyPart();
            FileDataSource source = new FileDataSource(attachment);
            mimeBodyPart.setDataHandler(new DataHandler(source));
            mimeBodyPart.setFileName(attachment.getName());
            multipart.addBodyPart(mimeBodyPart);
            message.setContent(multipart);
        } else {
            message.setContent(messageText, "text/plain; charset=utf-8");
        }

        return message;
    }

    /**
     * Starts a Gmail watch that publishes changes to one label on the topic for type. An id
     * shorter than three characters, null or empty included, is treated as unknown:
     * findOrCreateLabel runs instead and reports the id through onLabelReady, and no watch is made
     * on this call. For example "ab" goes to the lookup, while "Label_5" is watched.
     */
    public void subscribeToLabel (final Context context, final WatchType type, final String idLabel, final GmailListener listener){
        if (idLabel == null || idLabel.isEmpty() || idLabel.length() < 3){
            findOrCreateLabel(type, listener);
            return;
        }
        String topicName = newMessagesTopic;
        if (type == WatchType.NEW_MESSAGES){
            topicName = newMessagesTopic;
        }
        else {
            topicName = confirmationsTopic;
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        // Include filter, so only changes to idLabel are published. The JSON is built by
        // concatenation, so neither idLabel nor topicName may contain a quote or backslash.
        String json = "{\"topicName\":\"" + topicName + "\",\"labelFilterAction\":\"include\",\"labelIds\":[\"" + idLabel + "\"]}";
        Log.d("subscribeToLabel", json);
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/watch")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
                listener.onSubscribeFailed(type);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    final JSONObject object = new JSONObject(myResponse);
                    Log.d("subscribeToLabel", object.toString());

                    // A successful watch reply carries both historyId and expiration; any other
                    // body, such as an error object, counts as a failed subscription. The test is
                    // a substring check on the whole parsed object's text.
                    if(object.toString().contains("historyId") && object.toString().contains("expiration")){

                        // Only the NEW_MESSAGES watch stores its historyId in AppSettings as the
                        // last history id.
                        if (type.equals(WatchType.NEW_MESSAGES)) {
                            String historyId = object.getString("historyId");
                            AppSettings.getInstance(context).setLastHistoryId(context, historyId);
                        }

                        listener.onSubscribed(type);
                        try {
                            // Blocks this OkHttp callback thread for three seconds after
                            // onSubscribed returns and before the exclude watch is posted; an
                            // interrupt only cuts the pause short.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A second watch call is posted with an exclude filter; its result reaches
                        // the listener through onExcludeSucceeded or onExcludeFailed, not through
                        // onSubscribed.
                        excludeFromLabels(type, listener);
                    }else {
                        listener.onSubscribeFailed(type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSubscribeFailed(type);
                }
            }
        });
    }


    /**
     * Lists the account's labels and looks for a user label named appLabel or confirmationsLabel,
     * depending on type. A match sets the matching id field and calls onLabelReady; with no match
     * the label is created with a POST and onLabelReady gets the new id. Transport and parse
     * failures go to onError.
     */
    public void findOrCreateLabel(final WatchType type, final GmailListener listener){

        final String labelName = type == WatchType.NEW_MESSAGES ? appLabel : confirmationsLabel;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/labels")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    final JSONObject object = new JSONObject(myResponse);
                    Log.d("existLabels", object.toString());

                    // Reset on every lookup, so the list holds only labels seen in this response.
                    userLabelIds = new ArrayList<>();
                    String foundNewMessagesLabelId = "";
                    String foundConfirmationMessagesLabelId = "";
                    // getJSONArray throws when the reply has no labels array, as with an error
                    // body, and that ends in onError.
                    JSONArray labelArray = object.getJSONArray("labels");
                    for (int i =0 ; i <labelArray.length(); i++){
                        JSONObject label = labelArray.getJSONObject(i);
                        String labelId = label.getString("id");
                        String labelNameString = label.getString("name");
                        String labelType = label.getString("type");

                        // System labels are skipped; only labels of type user can match or be
                        // collected.
                        if (labelType.equals("user")){
                            if (labelName.contentEquals(labelNameString)){
                                if (type == WatchType.NEW_MESSAGES){
                                    foundNewMessagesLabelId = labelId;
                                }
                                else {
                                    foundConfirmationMessagesLabelId = labelId;
                                }
                            }else{
                                // Remember the user's other labels so the watch can exclude them
                                if (type == WatchType.NEW_MESSAGES){
                                    userLabelIds.add(labelId);
                                }
                            }
                        }

                    }

                    // At most one of the two found ids can be set in one pass, because each is
                    // filled only for its own type.
                    if (!foundNewMessagesLabelId.isEmpty()){
                        newMessagesLabelId = foundNewMessagesLabelId;
                        listener.onLabelReady(type, newMessagesLabelId);
                    }
                    else if (!foundConfirmationMessagesLabelId.isEmpty()){
                        confirmationsLabelId = foundConfirmationMessagesLabelId;
                        listener.onLabelReady(type, confirmationsLabelId);
                    }

                    // This tests the id found in this pass, so a label that is gone is created
                    // again even when an id from an earlier lookup is still stored.
                    if (type == WatchType.NEW_MESSAGES && foundNewMessagesLabelId.isEmpty() ||
                            type == WatchType.CONFIRMATIONS && foundConfirmationMessagesLabelId.isEmpty()){
                        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
                        String json = "{\"labelListVisibility\":\"labelShow\",\"messageListVisibility\":\"show\",\"name\":\"" + labelName + "\"}";
                        RequestBody body = RequestBody.create(mediaType, json);
                        Request request = new Request.Builder()
                                .url("https://www.googleapis.com/gmail/v1/users/me/labels")
                                .post(body)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                call.cancel();
                                Log.d("addLabel", "error");
                                listener.onError(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                try {
                                    String myResponse = response.body().string();
                                    JSONObject object = new JSONObject(myResponse);
                                    // The reply is parsed first, so a non-JSON body ends in
                                    // onError; a body whose text contains id is then read as the
                                    // new label, and getString throws into onError if no id key is
                                    // actually present.
                                    if (myResponse.contains("id")){
                                        if (type == WatchType.NEW_MESSAGES){
                                            newMessagesLabelId = object.getString("id");
                                        }
                                        else {
                                            confirmationsLabelId = object.getString("id");
                                        }
                                        listener.onLabelReady(type, type == WatchType.NEW_MESSAGES ? newMessagesLabelId : confirmationsLabelId);
                                    }else {
                                        listener.onError(new Exception("Error creando label"));
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onError(e);
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e);
                }
            }
        });

    }


    /**
     * Posts a watch for the same topic with an exclude filter. The array always starts with CHAT,
     * SENT, INBOX, TRASH, SPAM and DRAFT and then lists every id in userLabelIds; with ids Label_1
     * and Label_2 it ends in "DRAFT", "Label_1", "Label_2".
     */
    private void excludeFromLabels (final WatchType type, final GmailListener listener){
        String topicName = newMessagesTopic;
        if (type == WatchType.NEW_MESSAGES){
            topicName = newMessagesTopic;
        }
        else {
            topicName = confirmationsTopic;
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        // System labels plus the user's other labels are excluded from the watch
        String labelString = "\"CHAT\", \"SENT\", \"INBOX\", \"TRASH\", \"SPAM\", \"DRAFT\"";
        if (userLabelIds.size() > 0){
            for (int i = 0; i < userLabelIds.size(); i++){
                labelString += ", \"" + userLabelIds.get(i) + "\"";
            }
        }
        String json = "{\"topicName\":\"" + topicName + "\",\"labelFilterAction\":\"exclude\",\"labelIds\":[" + labelString + "]}";
        Log.d("excludeToLabels", json);
        final RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/watch")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
                Log.d("excludeToLabels error", "error");
                listener.onExcludeFailed(type);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    Log.d("excludeToLabels", myResponse);
                    final JSONObject object = new JSONObject(myResponse);
                    // Any body whose text contains errors counts as a failure; every other JSON
                    // body counts as success.
                    if(object.toString().contains("errors")) {
                        listener.onExcludeFailed(type);
                    }else {
                        listener.onExcludeSucceeded(type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onExcludeFailed(type);
                }
            }
        });
    }

    /**
     * Adds filters that give mail sent to email the app's label and remove INBOX and UNREAD. The
     * label id fields are read now, so findOrCreateLabel must have set them first; otherwise the
     * filter names an empty label id. NEW_MESSAGES makes one filter; CONFIRMATIONS makes two, on
     * the queries Confirmacion de SIJU and 0000].
     */
    public void createFilters(final WatchType type,
                              String email,
                              final GmailListener listener){

        if (type == WatchType.NEW_MESSAGES){
            createSentFilter(email, listener);
        }
        else {
            String json = "{\"criteria\":   {\"query\": \"Confirmacion de SIJU\",\"to\": \"" + email + "\"},\"action\": {\"addLabelIds\": [\"" + confirmationsLabelId + "\"],\"removeLabelIds\": [\"INBOX\",\"UNREAD\"]}}";
            String query = "{\"criteria\":   {\"query\": \"0000]\",\"to\": \"" + email + "\"},\"action\": {\"addLabelIds\": [\"" + confirmationsLabelId + "\"],\"removeLabelIds\": [\"INBOX\",\"UNREAD\"]}}";
            // The two posts run concurrently with no order between them, and neither reports to
            // the listener.
            createFilter(listener, json);
            createFilter(listener, query);
        }
    }

    /**
     * Posts the filter body exactly as given and only logs the reply; the listener is accepted but
     * never called, whether the post succeeds or fails.
     */
    public void createFilter(final GmailListener listener, final String json) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        Log.d("filter", json);
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    Log.d("response", myResponse);
                    final JSONObject object = new JSONObject(myResponse);
                    if (object.getString("id") != null){
                        String id = object.getString("id");
                        Log.d("filter create", "id " + object.getString("id"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Empty hook; sendEmail calls it with the sent message's id just before onEmailSent.
     */
    public void onFilterDeleted(String email){}

    /**
     * Deletes one filter by id with a blocking execute call, so it must run off the main thread.
     * checkExistingFilters calls it from its OkHttp callback, so each deletion ends before the
     * next starts. A non-success status is only logged, I/O failures are only printed, and
     * try-with-resources closes the response.
     */
    public void deleteFilter(String idFilter){

        Log.d("deleteFilterSIJU", "id " + idFilter);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters/"+ idFilter)
                .delete()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "response " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the NEW_MESSAGES filter: mail to email that matches Enviado desde SIJU and not 0000]
     * gets newMessagesLabelId and loses INBOX and UNREAD. Only a reply with an id reaches the
     * listener, through onFilterCreated; transport or parse failures are printed and nothing is
     * reported.
     */
    public void createSentFilter(String email, final GmailListener listener) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        String json = "{\"criteria\": {\"query\": \"Enviado desde SIJU\",\"negatedQuery\": \"0000]\",\"to\": \"" + email + "\"},\"action\": {\"addLabelIds\": [\"" + newMessagesLabelId + "\"],\"removeLabelIds\": [\"INBOX\",\"UNREAD\"]}}";
        Log.d("filter", json);
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    Log.d("response", myResponse);
                    final JSONObject object = new JSONObject(myResponse);
                    if (object.getString("id") != null){
                        Log.d("filter create", "id " + object.getString("id"));
                        listener.onFilterCreated();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Builds the message, encodes it as URL-safe base64 for the Gmail raw field and posts it to
     * messages/send. pathFile must be non-null, and an empty path means no attachment; idSource is
     * the from address and description its display name.
     */
    public void sendEmail(String subject,
                          String[] to,
                          String idSource,
                          String description,
                          String body,
                          String secret,
                          String pathFile,
                          final GmailListener listener ) {
        File attachment = null;
        if (!pathFile.isEmpty()) {
            attachment = new File(pathFile);
        }

        // If building or writing fails, the exception is only printed and raw stays empty; the
        // request is still posted, and the server's reply decides which callback runs.
        String encodedEmail = "";
        try {
            MimeMessage email = buildMessage(to, idSource, description, subject, body, attachment, secret);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            email.writeTo(buffer);
            byte[] rawMessageBytes = buffer.toByteArray();
            // URL-safe base64 without padding uses only letters, digits, minus and underscore, so
            // it needs no escaping inside the JSON string.
            encodedEmail = com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(rawMessageBytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();

        String json = "{\"raw\": \"" + encodedEmail + "\",\"labelIds\": [\"TRASH\"]}";

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requesBody = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("Content-Type", "message/rfc822")
                .url("https://www.googleapis.com/gmail/v1/users/me/messages/send")
                .post(requesBody)
                .build();
        // Make request asynchronously
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
                listener.onEmailFailed(context, store, sourceItems, targetItems, e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseText = response.body().string();
                // A send counts as successful only when the reply text holds both the id and
                // threadId keys; any other reply is wrapped whole in a MessagesException for
                // onEmailFailed.
                if (responseText.contains("\"id\"") && responseText.contains("\"threadId\"")){
                    try {
                        final JSONObject object = new JSONObject(responseText);
                        String idFilter = object.getString("id");
                        if (idFilter != null){
                            // The sent message's id goes to the onFilterDeleted hook before the
                            // listener hears of success.
                            onFilterDeleted(idFilter);
                            listener.onEmailSent(context, store, sourceItems, targetItems);
                        }
                        else {
                            listener.onEmailFailed(context, store, sourceItems, targetItems, new MessagesException("id null"));
                        }
                    } catch (JSONException e) {
                        listener.onEmailFailed(context, store, sourceItems, targetItems, e);
                    }
                }
                else {
                    listener.onEmailFailed(context, store, sourceItems, targetItems, new MessagesException(responseText));
                }
            }
        });

    }

    /**
     * Lists the account's filters and deletes the ones this class creates for type, matched by
     * query text: Enviado desde SIJU for NEW_MESSAGES, and Confirmacion de SIJU or 0000] for
     * CONFIRMATIONS. Filters without a query are skipped. Because each deletion blocks,
     * onFiltersChecked fires only after every matching delete has returned; a reply without a
     * filter array, or any JSON error, ends in onFiltersCheckFailed.
     */
    public void checkExistingFilters(final WatchType type, final GmailListener listener) {
        Log.d("existFilterSIJU",  "existFilterSIJU");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                Log.d("response", String.valueOf(type) + " " + e.getMessage());
                listener.onFiltersCheckFailed(type);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String myResponse = response.body().string();
                    Log.d(TAG, "response " + String.valueOf(type) + " " + myResponse);

                    // An empty body, or one whose text contains {} anywhere, is taken to mean no
                    // filters and skips the scan.
                    if(myResponse.contains("{}") || myResponse.isEmpty()){
                        listener.onFiltersChecked(type);
                    }else {
                        final JSONObject object = new JSONObject(myResponse);
                        JSONArray array = object.getJSONArray("filter");

                        for (int i = 0 ; i < array.length(); i++){
                            JSONObject filter = array.getJSONObject(i);
                            JSONObject criteria = filter.getJSONObject("criteria");

                            String query = null;
                            if (criteria.has("query")) {
                               query = criteria.getString("query");
                            }
                            if (query == null){
                                Log.d("query", "query null");
                            }
                            else {
                                // Matching is by substring, so any filter whose query merely
                                // contains one of these texts is deleted too.
                                if (type == WatchType.NEW_MESSAGES && query.contains("Enviado desde SIJU")){
                                    deleteFilter(filter.getString("id"));
                                }
                                else if (type == WatchType.CONFIRMATIONS && (query.contains("Confirmacion de SIJU") ||
                                        query.contains("0000]"))){
                                    deleteFilter(filter.getString("id"));
                                }
                            }
                        }
                        listener.onFiltersChecked(type);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFiltersCheckFailed(type);
                }
            }
        });
    }

    /**
     * Selects which label name, label id, topic and filters a call works on; NEW_MESSAGES also
     * decides whether historyId is stored and userLabelIds collected.
     */
    public enum WatchType {
        NEW_MESSAGES,
        CONFIRMATIONS
    }

}
