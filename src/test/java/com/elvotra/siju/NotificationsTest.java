/*
 * Produces chat notifications by having one ChatTest account send a chat and another receive it,
 * then checks their content, tap intent and actions. deliver plays the system's part when an
 * action fires: it copies the PendingIntent's saved intent, merges in the fill-in intent and hands
 * the result to the first receiver the manifest declares for it. The tests cover the tap, inline
 * replies (including a reply to the older of two notifications), mark-as-read, the online notice
 * and the notification for a chat that could not be sent. They all rely on setUp having started
 * ChatTest's servers.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.ANA;
import static com.elvotra.siju.ChatTest.BETO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MailServers;


/** Notifications: a received chat, its tap and its actions, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        ChatTest.startServers();
    }

    private static NotificationManager manager() {
        // The application's manager; Robolectric's shadow of it lists every notification posted so
        // far.
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Ana writes to Beto; Beto's device receives the mail: the chat's notification (not the group summary). */
    private static Notification chatNotification(String text) throws Exception {
        // The sending side runs to completion and its chat screen is torn down before the
        // receiving account logs in on the same app.
        ChatTest.logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> chat = ChatTest.openChat(BETO);
        ChatTest.type(chat.get(), text);
        ChatTest.runStartedServices();
        chat.pause().stop().destroy();
        ChatTest.receive(ChatTest.logIn(BETO, "beto-pass"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(manager()).getAllNotifications()) {
            // Summaries are skipped by their FLAG_GROUP_SUMMARY bit and only the chat channel
            // counts; the first match is returned.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                    && "01_new_siju_chats".equals(notification.getChannelId())) {
                return notification;
            }
        }
        throw new AssertionError("no chat notification");
    }

    /** Android's part: the action's broadcast, filled in, goes to the receiver the manifest names. */
    private static void deliver(PendingIntent action, Intent fillIn) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Copied, so that fillIn below leaves the intent saved in the PendingIntent's shadow
        // unchanged.
        Intent intent = new Intent(shadowOf(action).getSavedIntent());
        // With flags 0, fillIn sets only fields still empty on the target but always merges
        // extras, so the RemoteInput results reach the receiver.
        intent.fillIn(fillIn, 0);
        // Takes the first matching receiver; get(0) throws if the manifest declares none for this
        // intent.
        ResolveInfo target = context.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(target.activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(context, intent);
        // Idles so that work the receiver posted to the main looper runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReceivedChatIsNotifiedAndItsTapOpensTheChat() throws Exception {
        Notification notification = chatNotification("Hola Beto");
        assertEquals(ANA, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ANA, tap.getStringExtra("EMAIL"));

        Robolectric.buildActivity(ChatActivity.class, tap).setup();
        // Opening the chat from the tap must leave no notification posted at all, the group
        // summary included.
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void theInlineReplyOfAChatNotificationSendsTheReply() throws Exception {
        Notification notification = chatNotification("¿Vienes?");
        Notification.Action reply = null;
        // The loop keeps the last action that carries RemoteInputs, which is taken as the inline
        // reply.
        for (Notification.Action action : notification.actions) {
            if (action.getRemoteInputs() != null) {
                reply = action;
            }
        }
        assertNotNull(reply);
        Intent answer = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("QUICK_REPLY", "Voy");
        // Puts the typed text into answer under the reply input's key, as the system does when the
        // user replies inline.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
        // Only a mutable PendingIntent accepts the fill-in that carries the reply text, so the
        // flag is checked before delivering.
        assertTrue((shadowOf(reply.actionIntent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        deliver(reply.actionIntent, answer);
        ChatTest.runStartedServices();

        // The reply is expected in a mail to ANA, with its body in the form given here.
        assertTrue(ChatTest.mailed(ANA, "-->--Voy--"));
    }

    @Test
    public void theInlineReplyOfAnOlderChatNotificationGoesToThatChat() throws Exception {
        String carla = "carla@nauta.cu";
        MailServers.setUser(carla, "carla-pass");
        for (String from : new String[] {ANA, carla}) {
            // Each sender's password is the local part of its address plus "-pass"; for example,
            // carla becomes "carla-pass".
            ChatTest.logIn(from, from.substring(0, from.indexOf('@')) + "-pass");
            ActivityController<ChatActivity> chat = ChatTest.openChat(BETO);
            ChatTest.type(chat.get(), "Hola Beto");
            ChatTest.runStartedServices();
            chat.pause().stop().destroy();
        }
        ChatTest.receive(ChatTest.logIn(BETO, "beto-pass"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification older = null;
        int shown = 0;
        for (Notification notification : shadowOf(manager()).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                    && "01_new_siju_chats".equals(notification.getChannelId())) {
                shown++;
                if (ANA.equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                    older = notification;
                }
            }
        }
        // The two senders must give two separate chat notifications, not one merged notification.
        assertEquals(2, shown);
        assertNotNull(older);

        // The older notification's first action is used as its reply action; the asserts then
        // require the reply to go to ANA and not to the newer sender.
        Notification.Action reply = older.actions[0];
        Intent answer = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("QUICK_REPLY", "Voy");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
        deliver(reply.actionIntent, answer);
        ChatTest.runStartedServices();

        assertTrue(ChatTest.mailed(ANA, "-->--Voy--"));
        assertFalse(ChatTest.mailed(carla, "-->--Voy--"));
    }

    @Test
    public void markingAChatNotificationReadMarksTheChatSeen() throws Exception {
        Notification notification = chatNotification("Hola Beto");
        // Mark-as-read is the last action, identified by its title.
        Notification.Action markRead = notification.actions[notification.actions.length - 1];
        assertEquals("Marcar como leído", markRead.title.toString());
        assertTrue((shadowOf(markRead.actionIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        deliver(markRead.actionIntent, new Intent());
        // Polls until ANA's only message reaches state 5.
        ChatTest.waitFor(() -> ChatTest.onlyMessage(ANA).state == 5);
    }

    @Test
    public void aContactAnsweringTheLastSeenQueryIsNotifiedOnline() throws Exception {
        // ANA sends a chat. BETO receives it and sends what is pending, and ANA's mailbox is
        // expected to hold one mail and then, once the started services run, a second one.
        ChatTest.logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> chat = ChatTest.openChat(BETO);
        ChatTest.type(chat.get(), "Hola Beto");
        ChatTest.runStartedServices();
        chat.pause().stop().destroy();

        AppSettings beto = ChatTest.logIn(BETO, "beto-pass");
        ChatTest.receive(beto);
        MessagingController.getInstance(RuntimeEnvironment.getApplication(), beto).sendPending(beto, false, false, null);
        ChatTest.waitFor(() -> ChatTest.received(ANA) == 1);
        ChatTest.runStartedServices();
        ChatTest.waitFor(() -> ChatTest.received(ANA) == 2);

        // Receiving as ANA again processes those mails; the last notification on the online
        // channel must name BETO in its text.
        ChatTest.receive(ChatTest.logIn(ANA, "ana-pass"));
        Notification online = null;
        for (Notification notification : shadowOf(manager()).getAllNotifications()) {
            if ("01_online_user".equals(notification.getChannelId())) {
                online = notification;
            }
        }
        assertNotNull(online);
        assertEquals(BETO + " está ahora Online", online.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aChatThatCannotBeSentIsNotified() throws Exception {
        // An account with an empty password logs in and tries to send; the notification with id
        // 465029 must carry the text below.
        ChatTest.logIn("carla@gmail.com", "");
        ActivityController<ChatActivity> chat = ChatTest.openChat(BETO);
        ChatTest.type(chat.get(), "Hola");
        ChatTest.runStartedServices();
        Notification error = shadowOf(manager()).getNotification(465029);
        assertNotNull(error);
        assertEquals("Tu suscripción de SIJÚ o tu tiempo de prueba ha vencido",
                error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
