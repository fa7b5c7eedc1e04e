/*
 * Runs Gmail sync work in the background through JobIntentService. searchChanges and getMessage
 * each put an action intent on the service's one job queue. onHandleWork reads the stored history
 * id and label from AppSettings, then either lists inbox messages added since that id or fetches
 * one message. Each message goes through syncMessage, which skips ids already stored as received
 * ChatMessages. It tries the METADATA form first and downloads the RAW MIME message only when the
 * metadata is not a plain-text SIJU message. Parsed mail goes to MessagingController as a SIJU
 * chat or, when email is enabled, as a stored email. The newest history id is saved only after a
 * history pass finishes.
 */
package com.elvotra.siju.ProvidersEmails;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatMessage;
import com.elvotra.siju.ContactManager;
import com.elvotra.siju.EmailMessage;
import com.elvotra.siju.MessagingController;
import com.elvotra.siju.SijuApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessagesJobIntentService extends JobIntentService {

    private final static String TAG = MessagesJobIntentService.class.getSimpleName();

    /**
     * Values for the Gmail API format parameter. syncMessage only handles METADATA and RAW; any
     * other format reaches the end and returns false.
     */
    public enum MessageFormat {
        FULL, METADATA, MINIMAL, RAW
    }

    /**
     * Maps each value to its lowercase query string. The trailing return only satisfies the
     * compiler, since the switch covers all four values.
     */
    private String getFormatParam(MessageFormat messageFormat) {
        switch (messageFormat) {
            case FULL:
                return "full";
            case MINIMAL:
                return "minimal";
            case RAW:
                return "raw";
            case METADATA:
                return "metadata";
        }
        return "full";
    }

    /**
     * Returns true when the message was handled or skipped, or when the request failed. It returns
     * false for a null id or when no branch consumed the response. syncHistory stops on false,
     * which halts the remaining messages and keeps the stored history id. Exceptions propagate to
     * the caller.
     */
    private Boolean syncMessage(Context context, AppSettings appSettings, final String messageId, MessageFormat messageFormat) throws IOException, MessagingException, JSONException {
        if (messageId == null) {
            return false;
        }

        // A received (isMe=0) ChatMessage with this Gmail id already exists, so the message counts
        // as done and nothing is fetched.
        long count = ChatMessage.count(ChatMessage.class, "idEmail = ? AND isMe=0", new String[] {messageId});
        if(count > 0){
            Log.d(TAG, "Este correo ya se descargó");
            return true;
        }

        // A new client is built on each call, and every request passes through the interceptor
        // from the app's auth object.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        // Under the Gmail API, metadataHeaders only applies to format=metadata. From, To,
        // In-Reply-To and Subject are the headers read by the METADATA branch.
        String urlGMail = "https://www.googleapis.com/gmail/v1/users/me/messages/" + messageId + "?format=" +
                this.getFormatParam(messageFormat) + "&metadataHeaders=X-Mailer" +
                "&metadataHeaders=In-Reply-To" +
                "&metadataHeaders=From" +
                "&metadataHeaders=To" +
                "&metadataHeaders=Subject";
        Log.d(TAG, urlGMail);
        Request request = new Request.Builder().url(urlGMail).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx response is logged and reported as handled, so the history loop goes on to
            // the next message.
            if (!response.isSuccessful()) {
                Log.d(TAG, "response " + response);
                return true;
            }

            String responseString = response.body().string();

            JSONObject gMailMessage = new JSONObject(responseString);

            if (messageFormat.equals(MessageFormat.RAW)) {
                String message = gMailMessage.getString("raw");

                Properties props = new Properties();
                Session session = javax.mail.Session.getDefaultInstance(props, null);
                // The true flag makes the decoder URL-safe, which matches the base64url encoding
                // of the Gmail raw field.
                com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64 decodePre = new com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64(true);
                byte[] decodeRaw = decodePre.decode(message);

                MimeMessage mimeMessage = new MimeMessage(session, new ByteArrayInputStream(decodeRaw));
                Address[] from = mimeMessage.getFrom();
                List<String> toAddresses = new ArrayList<>();
                // Collects every From address as Unicode text; the list is later passed to
                // buildLocalMessage.
                if (from != null && from.length > 0) {
                    for (Address address : from) {
                        InternetAddress internetAddress = (InternetAddress) address;
                        toAddresses.add(internetAddress.toUnicodeString().replaceAll("\"", "\\\""));
                    }
                }

                Message.RecipientType recipientType = Message.RecipientType.TO;
                Address[] to = mimeMessage.getRecipients(recipientType);

                // The first To address is passed on as ownUserAddress; it stays empty when the
                // message has no To recipient.
                String ownUserAddress = "";
                if (to != null && to.length > 0)
                    ownUserAddress = ((InternetAddress) to[0]).getAddress();

                String inReplyHeader = "";
                // Only the first In-Reply-To value is kept. A failed header lookup is logged and
                // leaves the value empty.
                try {
                    String[] headerValues = mimeMessage.getHeader("In-Reply-To");
                    if (headerValues != null && headerValues[0].length() > 0)
                        inReplyHeader = headerValues[0];
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                // The plain body text is used both for the SIJU-chat test and as the text of a
                // stored email.
                final String textMessage = MessagingController.getInstance(context, appSettings).getTextFromMessage(mimeMessage, mimeMessage.getContent());

                // A message without a sender cannot be attributed and is skipped.
                if (from == null || from.length == 0) {
                    return true;
                }
                // A blocked sender's mail is skipped, as on the IMAP receive path.
                if (ContactManager.getInstance(context).isEmailBlacklisted(((InternetAddress) from[0]).getAddress())) {
                    return true;
                }
                // SIJU chat mail goes to processEmailContent with 0 and this Gmail id. Other mail
                // is saved as an email only when email is enabled; otherwise this branch falls
                // through to return false.
                if (MessagingController.getInstance(context, appSettings).isSIJUChat(textMessage, ((InternetAddress) from[0]).getAddress(), ownUserAddress, inReplyHeader, false)){
                    MessagingController.getInstance(context, appSettings).processEmailContent(appSettings, textMessage, mimeMessage, 0l, messageId, ((InternetAddress) from[0]), true);
                    return true;
                }
                else if(appSettings.isActivateEmail()){
                    EmailMessage localMessage = MessagingController.getInstance(context, appSettings).buildLocalMessage(0, mimeMessage, textMessage, toAddresses, textMessage);

                    MessagingController.getInstance(context, appSettings).saveEmailMessage(appSettings, localMessage, mimeMessage);
                    return true;
                }
            } else if (messageFormat.equals(MessageFormat.METADATA)) {

                // Only the payload mimeType, the snippet and the requested headers are read.
                JSONObject payload = gMailMessage.getJSONObject("payload");
                String mimeType = payload.getString("mimeType");
                String snippet = gMailMessage.getString("snippet");

                // Only plain-text messages whose snippet already carries the SIJU footer are
                // handled from metadata. Any other message is fetched again in RAW form below.
                if (mimeType.equals("text/plain") && snippet.contains("Enviado desde SIJU")) {
                    // The snippet arrives HTML-escaped; every entity is restored.
                    String textMessage = android.text.Html.fromHtml(snippet).toString();
                    // Example: "hola -- firma" becomes "hola --\nfirma"; a card's "} Enviado desde SIJU" becomes "}\nEnviado desde SIJU".
                    textMessage = textMessage.replaceAll("-- ", "--\n").replace(" Enviado desde SIJU", "\nEnviado desde SIJU"); //to signature
                    JSONArray headers = payload.getJSONArray("headers");

                    String ownUserAddress = "";
                    String from = "";
                    String inReplyHeader = "";
                    String subject = "";
                    // Header names are matched case-sensitively. A repeated header keeps its last
                    // value, and a missing one stays empty.
                    for (int j = 0; j < headers.length(); j++) {
                        JSONObject header = headers.getJSONObject(j);
                        String name = header.getString("name");
                        String value = header.getString("value");
                        switch (name) {
                            case "To":
                                ownUserAddress = value;
                                break;
                            case "From":
                                from = value;
                                break;
                            case "In-Reply-To":
                                inReplyHeader = value;
                                break;
                            case "Subject":
                                subject = value;
                                break;
                        }
                    }

                    // Checked again after unescaping and adding line breaks. If the footer no
                    // longer appears, nothing is saved and the method returns false.
                    if (textMessage.contains("Enviado desde SIJU")) {
                        MessagingController.getInstance(this, appSettings).receiveEmailMessage(appSettings,
                                subject, ownUserAddress,
                                from,
                                messageId,
                                textMessage, "false", "", inReplyHeader, true);

                        return true;
                    }
                }
                else {
                    // Recurses at most once, because the RAW call never reaches this branch.
                    return syncMessage(context, appSettings, messageId, MessageFormat.RAW);
                }
            }
        }
        return false;
    }

    /**
     * Intents without an action are dropped. Both actions share the service's one job id.
     */
    static void enqueue(Context context, Intent work) {
        if (work.getAction() == null) {
            return;
        }
        // The same id is used for all work, because JobIntentService requires one job id per
        // service class.
        int queueId = 1000;
        enqueueWork(context, MessagesJobIntentService.class, queueId, work);
    }

    /**
     * newHistoryId may be null; syncHistory then takes the id from the history response instead.
     */
    public static void searchChanges(Context context, String newHistoryId) {
        Log.d(TAG, "searchChanges");
        Intent intent = new Intent(context, MessagesJobIntentService.class);
        intent.setAction("com.elvotra.siju.ProvidersEmails.action.searchMessages");
        intent.putExtra("com.elvotra.siju.ProvidersEmails.extra.newHistoryId", newHistoryId);
        enqueue(context, intent);
    }

    /**
     * Queues a RAW fetch of one Gmail message id; a null id makes syncMessage return false at
     * once.
     */
    public static void getMessage(Context context, String idMessage) {
        Intent intent = new Intent(context, MessagesJobIntentService.class);
        intent.setAction("com.elvotra.siju.ProvidersEmails.action.getMessage");
        intent.putExtra("com.elvotra.siju.ProvidersEmails.extra.idMessage", idMessage);
        enqueue(context, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "All work complete");
    }

    /**
     * Needs a stored history id and a non-empty label; without them it logs and returns, and
     * nothing syncs.
     */
    private void syncHistory(Context context, AppSettings appSettings, String labelInbox, String lastHistoryId, String newHistoryId) {
        if (lastHistoryId == null || labelInbox == null || labelInbox.isEmpty()) {
            Log.e(TAG, "listMessages null");
            return;
        }

        // Ends without syncing when the pushed id is not newer than the stored one, e.g. stored
        // 900 and pushed 900, or when either is not a uint64.
        if (newHistoryId != null) {
            try {
                final long newHistoryIdInt = Long.parseUnsignedLong(newHistoryId);
                final long oldHistoryIdInt = Long.parseUnsignedLong(lastHistoryId);
                if (Long.compareUnsigned(oldHistoryIdInt, newHistoryIdInt) >= 0) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }
        }

        // Lists only messageAdded records under the stored label, starting from the stored history
        // id.
        String urlListMessages = "https://www.googleapis.com/gmail/v1/users/me/history?startHistoryId=" + lastHistoryId + "&labelId=" + labelInbox + "&historyTypes=messageAdded";
        Log.d(TAG, "listMessages " + urlListMessages);
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(SijuApplication.getInstance().auth.getInterceptor()).build();
        Request request = new Request.Builder().url(urlListMessages).build();
        Log.d(TAG, "listMessages build");
        try (Response response = client.newCall(request).execute()) {
            Log.d(TAG, "listMessages newCall");
            if (!response.isSuccessful()) {
                Log.d(TAG, "response " + response);
                return;
            }
            try {

                String responseString = response.body().string();
                Log.d(TAG, "response " + responseString);
                // A body that contains {} anywhere counts as an empty history and ends the pass
                // without saving a new id.
                if (responseString.contains("{}")) {
                    return;
                }
                JSONObject gMailMessagesList = new JSONObject(responseString);
                // Both keys are tested in the serialized text. Each record is then read with
                // getJSONArray, which throws JSONException if a record has no messagesAdded; the
                // exception skips the save below.
                if (gMailMessagesList.toString().contains("\"history\"") && gMailMessagesList.toString().contains("\"messagesAdded\"")) {
                    JSONArray history = gMailMessagesList.getJSONArray("history");
                    for (int i = 0; i < history.length(); i++) {
                        JSONArray messagesAdded = history.getJSONObject(i).getJSONArray("messagesAdded");
                        for (int j = 0; j < messagesAdded.length(); j++) {
                            JSONObject message = messagesAdded.getJSONObject(j).getJSONObject("message");
                            // A false result stops the whole pass before the id is saved, so the
                            // same records are listed again on the next push.
                            Boolean result = syncMessage(this, appSettings, message.getString("id"), MessageFormat.METADATA);
                            if (!result) {
                                return;
                            }
                        }
                    }
                }
                // The response's historyId (the mailbox's current one, covering every record listed)
                // is kept over the pushed id, so a later push does not list them again. With neither,
                // the stored id stays.
                if (newHistoryId == null || gMailMessagesList.has("historyId")) {
                    if (gMailMessagesList.toString().contains("\"historyId\"")) {
                        newHistoryId = gMailMessagesList.getString("historyId");
                    } else {
                        return;
                    }
                }
                // Reached only after every listed message was handled. Exceptions from syncMessage
                // or from JSON parsing are caught below and skip this save.
                appSettings.setLastHistoryId(context, newHistoryId);
            } catch (JSONException | MessagingException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Executing work: " + intent);
        // Settings come from the application context; intents with any other action are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elvotra.siju.ProvidersEmails.action.searchMessages".equals(action)) {
                final String newHistoryId = intent.getStringExtra("com.elvotra.siju.ProvidersEmails.extra.newHistoryId");
                AppSettings appSettings = AppSettings.getInstance(this.getApplicationContext());
                String lastHistoryId = appSettings.getLastHistoryId();
                String labelInbox = appSettings.getLabelId();
                syncHistory(this.getApplicationContext(), appSettings, labelInbox, lastHistoryId, newHistoryId);
            } else if ("com.elvotra.siju.ProvidersEmails.action.getMessage".equals(action)) {
                final String messageId = intent.getStringExtra("com.elvotra.siju.ProvidersEmails.extra.idMessage");
                AppSettings appSettings = AppSettings.getInstance(this.getApplicationContext());
                try {
                    // The result is not used; exceptions are logged and the job ends.
                    syncMessage(this.getApplicationContext(), appSettings, messageId, MessageFormat.RAW);
                } catch (IOException | MessagingException | JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
