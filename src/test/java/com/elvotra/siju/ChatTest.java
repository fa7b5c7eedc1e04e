/*
 * Runs end-to-end chat tests for two accounts on one device, switching the logged-in account
 * through logIn between steps. The send button of ChatActivity starts MessageSendService, and
 * runStartedServices runs those services synchronously against the mail servers prepared in
 * startServers. receive replays the device's IMAP fetch into MessagingController. waitFor,
 * received and mailed poll server and database state. Order matters: each chat screen is destroyed
 * before the account changes, and a delivery mark reaches the sender only after the receiver calls
 * sendPending.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.Auth.AuthEvent;
import com.elvotra.siju.Auth.AuthException;
import com.elvotra.siju.Auth.AuthListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.GoogleServers;
import standin.MailServers;

/** The chat screen: a text goes out as a chat mail, arrives in the other account's chat, and comes back acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The two accounts registered with the mail servers in startServers. Their passwords must
     * match the ones logIn uses.
     */
    static final String ANA = "ana@nauta.cu";
    static final String BETO = "beto@nauta.cu";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() throws Exception {
        startServers();
    }

    /** Two Nauta accounts on the mail stand-in, empty mailboxes, and a network that reaches the internet. */
    static void startServers() throws Exception {
        MailServers.setUser(ANA, "ana-pass");
        MailServers.setUser(BETO, "beto-pass");
        // Empties every mailbox, so mail counts from an earlier test cannot satisfy this one's
        // assertions.
        MailServers.purge();
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The active network is reported with the internet capability, so code that checks the
        // active network's capabilities sees internet access.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** This device now holds the account (a Nauta account without internet: chats go by mail only). */
    static AppSettings logIn(String email, String password) {
        // commit writes synchronously before loadFromPreferences reads the same preferences back
        // into AppSettings. Without the reload, getInstance would keep the previous account.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", email)
                .putString("passwordKey", password).commit();
        AppSettings.loadFromPreferences(app(), SijuApplication.getInstance().getPreferences());
        AppSettings settings = AppSettings.getInstance(app());
        settings.setInternet(app(), false);
        return settings;
    }

    static ActivityController<ChatActivity> openChat(String email) {
        // setup runs the activity to resumed, and the idle lets the work it posted run, so the
        // message list is filled before a test reads it.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(app(), email, false, "", null, "")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** Types the text and taps the send button. */
    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    /** Runs the services the app started, as Android would. */
    static void runStartedServices() {
        Intent intent;
        // getNextStartedService removes one recorded intent per call, so the loop drains them all.
        // Only MessageSendService intents are run; other started services are dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MessageSendService.class.getName())) {
                // onHandleIntent is called directly on the test thread, so the send has finished
                // when this method returns.
                Robolectric.buildIntentService(MessageSendService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** The device reads its mailbox and hands each chat mail to the app, as the mail service does with each new mail. */
    static void receive(AppSettings settings) throws Exception {
        // Connects with the account's own IMAP properties and credentials, as the app's mail
        // service does.
        Store store = settings.createSession(settings.buildImapProperties()).getStore("imap");
        store.connect(settings.getEmail(), settings.getPassword());
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        MessagingController controller = MessagingController.getInstance(app(), settings);
        for (Message message : inbox.getMessages()) {
            // Only the first From and the first To address of each mail are used. The first
            // In-Reply-To value is passed on as well.
            InternetAddress from = (InternetAddress) message.getFrom()[0];
            String to = ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress();
            String text = controller.getTextFromMessage(message, message.getContent());
            // Only mails that isSIJUChat accepts are processed. The folder UID identifies the mail
            // to the controller.
            if (controller.isSIJUChat(text, from.getAddress(), to, message.getHeader("In-Reply-To")[0], false)) {
                controller.processEmailContent(settings, text, message, ((UIDFolder) inbox).getUID(message), "", from, true);
            }
        }
        // close(true) expunges any mail that processing flagged as deleted.
        inbox.close(true);
        store.close();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms real sleep plus a main-looper idle, about 15 s, then a final
        // assert. A timeout therefore fails the test instead of returning quietly.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static int received(String email) {
        try {
            // Counts the mails the server received for the address. An IOException from starting
            // the server becomes an assertion failure.
            return MailServers.start().getReceivedMessagesForDomain(email).length;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** True when a mail to the address holds the text. */
    static boolean mailed(String email, String text) {
        try {
            for (jakarta.mail.internet.MimeMessage mail : MailServers.start().getReceivedMessagesForDomain(email)) {
                if (String.valueOf(mail.getContent()).contains(text)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ChatMessage onlyMessage(String email) {
        // Fails unless exactly one message is stored for the address, and returns it.
        List<ChatMessage> found = ChatMessage.find(ChatMessage.class, "email = ?", email);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void aTextSentFromTheChatArrivesInTheOtherChatAndComesBackDelivered() throws Exception {
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        type(anaChat.get(), "Hola Beto");
        runStartedServices();
        // After the send service ran, the stored message's state is 1.
        assertEquals(1, onlyMessage(BETO).state);
        // The activity is destroyed before the account switch, so it does not run on under the
        // other account.
        anaChat.pause().stop().destroy();

        AppSettings beto = logIn(BETO, "beto-pass");
        // The other account's device fetches the chat mail and stores it under the sender's
        // address.
        receive(beto);
        ChatMessage received = onlyMessage(ANA);
        assertEquals("Hola Beto", received.message);
        // Sending what the receiving device has pending puts a mail in the sender's mailbox, which
        // waitFor checks for.
        MessagingController.getInstance(app(), beto).sendPending(beto, false, false, null);
        waitFor(() -> received(ANA) > 0);
        ActivityController<ChatActivity> betoChat = openChat(ANA);
        RecyclerView betoList = betoChat.get().findViewById(R.id.rv_messages);
        // The bubble text is compared after non-breaking spaces become spaces and the ends are
        // trimmed, so layout padding does not break the match.
        assertEquals("Hola Beto", ((TextView) betoList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txtMessage)).getText().toString().replace('\u00a0', ' ').trim());
        betoChat.pause().stop().destroy();

        logIn(ANA, "ana-pass");
        receive(AppSettings.getInstance(app()));
        // Once the sender reads that reply, its message reaches state 4, and its row shows the
        // palomitadoble drawable.
        waitFor(() -> onlyMessage(BETO).state == 4);
        RecyclerView anaList = openChat(BETO).get().findViewById(R.id.rv_messages);
        ImageView mark = anaList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.confirm_send);
        assertNotNull(mark.getDrawable());
        assertEquals(R.drawable.ic_siju_icon_chat_palomitadoble_100px, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSwipedMessageIsQuotedByTheReply() throws Exception {
        logIn(ANA, "ana-pass");
        // Stored before the chat opens, so this incoming message is at position 0. Its unique id
        // is the string given here.
        ChatMessage question = new ChatMessage(0L, false, "¿Vienes?", BETO, 3, 1, System.currentTimeMillis(), "",
                "1797000000000-1234", 0, 0, 0L, false);
        question.save();
        ActivityController<ChatActivity> chat = openChat(BETO);
        // onReply(0) is what a swipe on the first message calls. It opens the reply layout above
        // the input.
        chat.get().onReply(0);
        assertEquals(android.view.View.VISIBLE, chat.get().findViewById(R.id.rl_type_content).findViewById(R.id.reply_layout).getVisibility());
        type(chat.get(), "Sí");
        runStartedServices();

        // The reply is the only stored message with isMe = 1.
        ChatMessage reply = ChatMessage.find(ChatMessage.class, "isMe = 1").get(0);
        assertEquals(question.idUnique, reply.getUniqueQuotedMessage());
        // The mailed line is built from the reply's id in brackets, then "-->--", the text, "--:"
        // and the quoted id, for example "[<reply id>] -->--Sí--:<question id>".
        String line = "[" + reply.idUnique + "] -->--Sí--:" + question.idUnique;
        assertTrue(mailed(BETO, line));
        // Sending closes the reply layout again.
        assertEquals(android.view.View.GONE, chat.get().findViewById(R.id.rl_type_content).findViewById(R.id.reply_layout).getVisibility());
    }

    @Test
    public void aGmailAccountWithoutSubscriptionCannotSend() throws Exception {
        logIn("carla@gmail.com", "");
        ActivityController<ChatActivity> chat = openChat(BETO);
        type(chat.get(), "Hola");
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        // Without a subscription the send is refused. The message stays in state 0, no mail
        // leaves, and a toast explains that the subscription or trial has ended.
        assertEquals(0, onlyMessage(BETO).state);
        assertEquals(0, received(BETO));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Tu suscripción de SIJÚ o tu tiempo de prueba ha vencido"));
    }

    /** The Google sign-in of the account, the browser's part done here: the app holds its access token. */
    static void signInToGoogle(String email) throws Exception {
        Auth auth = SijuApplication.getInstance().auth;
        // authorize ends by asking for a browser page. The listener keeps that intent and ignores
        // every other event.
        AtomicReference<Intent> page = new AtomicReference<>();
        auth.authorize(new AuthListener() {
            @Override public void onUserAgentRequest(Auth engine, Intent intent) { page.set(intent); }
            @Override public void onEventStarted(Auth engine, AuthEvent event) { }
            @Override public void onEventFailed(Auth engine, AuthEvent event, AuthException exception) { }
            @Override public void onEventCompleted(Auth engine, AuthEvent event) { }
            @Override public void onEventCancelled(Auth engine, AuthEvent event) { }
        });
        waitFor(() -> page.get() != null);
        HttpURLConnection signInPage = (HttpURLConnection) new URL(page.get().getData().toString()).openConnection();
        String html = new String(signInPage.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Looks in the sign-in page for the link that picks this account: authuser set to the
        // address with '@' percent-encoded, followed by allow=1. The "&amp;" in the pattern is how
        // the page's HTML writes the separator.
        Matcher allow = Pattern.compile("href=\"([^\"]*authuser=" + Pattern.quote(email.replace("@", "%40"))
                + "&amp;allow=1)\"").matcher(html);
        assertTrue(allow.find());
        HttpURLConnection choice = (HttpURLConnection) new URL("https://accounts.google.com"
                + allow.group(1).replace("&amp;", "&")).openConnection();
        // Redirects are not followed, so the Location header holds the redirect URI that carries
        // the result. That URI goes to handleAuthResult with request code 100.
        choice.setInstanceFollowRedirects(false);
        auth.handleAuthResult(new Intent().setData(Uri.parse(choice.getHeaderField("Location"))), 100);
        waitFor(() -> auth.getToken() != null);
    }

    @Test
    public void aSubscribedGmailAccountSendsThroughGmail() throws Exception {
        GoogleServers.start();
        GoogleServers.addAccount("carla@gmail.com", "Carla", "Diaz");
        signInToGoogle("carla@gmail.com");
        logIn("carla@gmail.com", "");
        // Marking the account subscribed is the only setting that differs from the refused send
        // above.
        AppSettings.getInstance(app()).setSuscribed(app(), true);
        ActivityController<ChatActivity> chat = openChat(BETO);
        type(chat.get(), "Hola Beto");
        runStartedServices();
        // The mail carries the text in the "-->--text--" form, so the match works whatever ids
        // surround it.
        waitFor(() -> mailed(BETO, "-->--Hola Beto--"));
        chat.pause().stop().destroy();

        // The other account receives it and stores it under the Google address.
        receive(logIn(BETO, "beto-pass"));
        assertEquals("Hola Beto", onlyMessage("carla@gmail.com").message);
    }

    @Test
    public void aFileSentToTheChatappUserGoesToItsRelay() throws Exception {
        // With storage permissions and mounted external storage, the chat can read the file
        // written into the app's external files directory.
        shadowOf(app()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File file = new java.io.File(app().getExternalFilesDir(null), "factura.pdf");
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 factura de prueba".getBytes());
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> chat = openChat("user1@chatapp.example");
        android.widget.PopupWindow options = ChatContentTest.openKeyboardPopup(chat.get(), R.id.btn_chat_extras);
        RecyclerView rows = options.getContentView().findViewById(R.id.optionsRecycler);
        // The third option starts a picker for result. The test answers it with the file's URI as
        // if the user had chosen it.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat.get()).getNextStartedActivityForResult();
        shadowOf(chat.get()).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runStartedServices();

        assertEquals(1, onlyMessage("user1@chatapp.example").state);
        // The file goes to the relay address, and nothing goes to the contact's own address.
        assertEquals(1, received("user1@relay.example"));
        assertEquals(0, received("user1@chatapp.example"));
    }
}
