/*
 * Drives group chat end to end over the test mail server, with one emulated device that logs in as
 * each member in turn. setUp registers the three accounts with their passwords, calls purge on the
 * mail server and gives the active network the internet capability. logIn wipes all stored rooms
 * and messages before switching accounts, so each member's copy of a group can only come from
 * mail. receive then feeds that account's inbox to MessagingController one mail at a time. The
 * tests poll the received and events helpers through waitFor until the expected mails or stored
 * events appear.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.MailServers;

/** Groups over mail: a group created from the picked contacts reaches its members and carries their messages; a member can leave it. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The three member accounts; setUp gives each of them its password on the mail server before
     * every test.
     */
    private static final String ANA = "ana@nauta.cu";
    private static final String BETO = "beto@nauta.cu";
    private static final String CARLA = "carla@nauta.cu";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MailServers.setUser(ANA, "ana-pass");
        MailServers.setUser(BETO, "beto-pass");
        MailServers.setUser(CARLA, "carla-pass");
        MailServers.purge();
        // Attaches the internet capability to the active network, so code that checks connectivity
        // sees this device as online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** This device now holds the account; what the previous account stored stays on its own device. */
    private AppSettings logIn(String email, String password) {
        // Deleting every message and room first makes the shared database behave like a fresh
        // device for the new account.
        ChatMessage.deleteAll(ChatMessage.class);
        ChatRoom.deleteAll(ChatRoom.class);
        // commit writes the credentials before AppSettings is reloaded from the same preferences,
        // so getInstance returns settings for the new account.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", email)
                .putString("passwordKey", password).commit();
        AppSettings.loadFromPreferences(app, SijuApplication.getInstance().getPreferences());
        return AppSettings.getInstance(app);
    }

    /** The device reads its mailbox and hands each chat mail to the app, as the mail service does with each new mail. */
    private void receive(AppSettings settings) throws Exception {
        // The IMAP session is built from the account's own settings, so it reads the same server
        // that the app's sending code delivers to.
        Store store = settings.createSession(settings.buildImapProperties()).getStore("imap");
        store.connect(settings.getEmail(), settings.getPassword());
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        MessagingController controller = MessagingController.getInstance(app, settings);
        // Every mail in the inbox is handled on each call, in inbox order; only the first From and
        // the first To address of each mail are looked at.
        for (Message message : inbox.getMessages()) {
            InternetAddress from = (InternetAddress) message.getFrom()[0];
            String to = ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress();
            String text = controller.getTextFromMessage(message, message.getContent());
            // Mails that isSIJUChat rejects are skipped without being handed on; accepted ones are
            // passed to processEmailContent with their IMAP UID.
            if (controller.isSIJUChat(text, from.getAddress(), to, message.getHeader("In-Reply-To")[0], false)) {
                controller.processEmailContent(settings, text, message, ((UIDFolder) inbox).getUID(message), "", from, true);
                // The mails arrive one by one: the group events this mail queued are handled (the
                // engine's tasks run in order) before the next mail comes in.
                java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
                // loadFavorites serves only as a barrier here: its callback releases the latch
                // once the tasks queued before it have run.
                controller.loadFavorites(app, new EmptyMailListener() {
                    @Override
                    public void onMessagesLoaded(List<User> users) {
                        handled.countDown();
                    }
                });
                // Fails the test if the queued work has not finished within 20 seconds.
                assertTrue(handled.await(20, java.util.concurrent.TimeUnit.SECONDS));
            }
        }
        // Closing with true expunges any mails that were flagged as deleted while processing.
        inbox.close(true);
        store.close();
    }

    /** How many mails delivered to the address carry the text. */
    private static int received(String email, String text) {
        // Each delivered mail counts once if its content, turned into a string, contains the text,
        // however many times the text appears.
        int count = 0;
        try {
            for (jakarta.mail.internet.MimeMessage mail : MailServers.start().getReceivedMessagesForDomain(email)) {
                count += String.valueOf(mail.getContent()).contains(text) ? 1 : 0;
            }
        } catch (Exception e) {
            // Errors are rethrown as AssertionError so that a waitFor poll stops with the cause
            // rather than carrying on.
            throw new AssertionError(e);
        }
        return count;
    }

    private static List<ChatMessage> events(ChatRoom room) {
        // A room's events are its stored messages of type 9, matched on the room id written as a
        // string; the tests check both their count and their order.
        return ChatMessage.find(ChatMessage.class, "roomID = ? AND type = 9", String.valueOf(room.getId()));
    }

    /** Ana picks Beto and Carla, names the group and saves it; returns the room id handed back. */
    private long createGroup(String name) throws InterruptedException {
        // Starts the create-group action with Beto and Carla passed in the EMAILS extra, as if
        // they had been picked as contacts.
        Intent start = new Intent(app, GroupDetailActivity.class);
        start.setAction("com.elvotra.siju.actions.create_group");
        start.putExtra("EMAILS", new ArrayList<>(Arrays.asList(BETO, CARLA)));
        GroupDetailActivity screen = Robolectric.buildActivity(GroupDetailActivity.class, start).setup().get();
        ((EditText) screen.findViewById(R.id.input_name)).setText(name);
        screen.findViewById(R.id.btn_ok).performClick();
        // After OK the test waits for the screen to finish, then expects RESULT_OK and reads
        // ROOMID, which falls back to 0 if absent.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getLongExtra("ROOMID", 0);
    }

    @Test
    public void aGroupCreatedFromThePickedContactsReachesItsMembers() throws Exception {
        logIn(ANA, "ana-pass");
        long roomId = createGroup("Familia");
        ChatRoom created = ChatRoom.findById(ChatRoom.class, roomId);
        assertEquals("Familia", created.getName());
        // getEmailsWithoutMe leaves out the logged-in account and keeps the members in the order
        // they were picked.
        assertEquals(Arrays.asList(BETO, CARLA), created.getEmailsWithoutMe(app));

        // Switching to Beto wipes Ana's room, so Beto's room has to be rebuilt from the mail Ana
        // sent.
        AppSettings beto = logIn(BETO, "beto-pass");
        // receive reads the inbox only once, so the test first waits until a mail with the '2354'
        // marker has reached Beto.
        waitFor(() -> received(BETO, "'type':'2354'") > 0);
        receive(beto);
        // Beto's local row id differs from Ana's, so the room is found by its unique code; exactly
        // two events must be stored.
        waitFor(() -> MainActivity.findAccessCode(created.getCodeUnique()) != null
                && events(MainActivity.findAccessCode(created.getCodeUnique())).size() == 2);
        ChatRoom room = MainActivity.findAccessCode(created.getCodeUnique());
        assertEquals("Familia", room.getName());
        assertEquals(ANA, room.getAdmin());
        assertTrue(room.getEmails(app).containsAll(Arrays.asList(ANA, BETO, CARLA)));
        // The events keep their order: the creation notice comes first, then the creator's
        // acceptance.
        assertTrue(events(room).get(0).message.startsWith("Se creó un grupo contigo"));
        assertEquals(ANA + " aceptó estar en el grupo", events(room).get(1).message);
        assertTrue(ChatListTest.texts(ChatListTest.row(ChatListTest.openHome(), 0)).contains("Familia"));

        // Beto writes in the group: the message goes to Ana and Carla and shows in Carla's room.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(app, String.valueOf(room.getId()), true, "", null, "")).setup().get();
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText("Hola a todos");
        // The send click only starts services; this loop drains them and runs each
        // MessageSendService intent at once through onHandleIntent, and any other service is
        // dropped.
        chat.findViewById(R.id.btn_chat_send).performClick();
        Intent send;
        while ((send = shadowOf(app).getNextStartedService()) != null) {
            if (send.getComponent().getClassName().equals(MessageSendService.class.getName())) {
                Robolectric.buildIntentService(MessageSendService.class, send).create().get().onHandleIntent(send);
            }
        }

        // Carla's device starts empty, so both her group room and Beto's text have to arrive by
        // mail.
        AppSettings carla = logIn(CARLA, "carla-pass");
        // Waits for both the marker mail that names Beto and the text itself, since receive reads
        // the inbox only once.
        waitFor(() -> received(CARLA, "'type':'2354','email':'" + BETO) > 0 && received(CARLA, "Hola a todos") > 0);
        receive(carla);
        // Exactly one type 1 message must be filed under a room, that is, with a roomID other than
        // 0.
        waitFor(() -> ChatMessage.count(ChatMessage.class, "type = 1 AND roomID != 0", null) == 1);
        ChatMessage text = ChatMessage.find(ChatMessage.class, "type = 1").get(0);
        assertEquals("Hola a todos", text.message);
        assertEquals(BETO, text.email);
        assertEquals(created.getCodeUnique(), text.getRoom().getCodeUnique());
    }

    @Test
    public void aMemberWhoLeavesFromTheChatListIsGoneFromTheGroup() throws Exception {
        logIn(BETO, "beto-pass");
        // Beto's copy lists all three members with ANA as admin; its unique code is reused later
        // for Ana's copy, so the leave notice can find her room.
        ChatRoom room = new ChatRoom("Familia", new ArrayList<>(Arrays.asList(ANA, BETO, CARLA)), "1797000000000-4321", ANA);
        room.save();
        // The room gets one message before the home screen opens; row 0 of the chat list is then
        // selected, the leave action is picked and the choice is confirmed.
        new ChatMessage(app, false, "Hola a todos", ANA, 5, "", room.getId()).save();
        SubscriptionActivity home = ChatListTest.openHome();
        ChatListTest.selectAndPick(home, 0, R.id.action_abandonate_room);
        ChatListTest.confirm();
        // Leaving ends when the "please wait" dialog closes: after the notice is sent, the screen flags and saves its
        // copy of the room. Ana's device takes over only then (else that late save brings Beto's abandoned room back).
        Dialog leaving = ShadowDialog.getLatestDialog();
        // Also waits for the mail with the '2351' marker to reach Ana, because her device reads
        // its inbox only once.
        waitFor(() -> !leaving.isShowing() && ChatRoom.findById(ChatRoom.class, room.getId()).isAbandonate()
                && received(ANA, "'type':'2351'") > 0);

        AppSettings ana = logIn(ANA, "ana-pass");
        // Logging in as Ana wiped Beto's data, so her copy of the group is saved by hand with the
        // same unique code and members.
        ChatRoom anasRoom = new ChatRoom("Familia", new ArrayList<>(Arrays.asList(BETO, CARLA)), "1797000000000-4321", ANA);
        anasRoom.save();
        receive(ana);
        waitFor(() -> events(anasRoom).size() == 1);
        assertEquals(BETO + " abandonó el grupo", events(anasRoom).get(0).message);
        // After the notice, only Carla is left besides Ana herself.
        assertEquals(Arrays.asList(CARLA), ChatRoom.findById(ChatRoom.class, anasRoom.getId()).getEmailsWithoutMe(app));
    }
}
