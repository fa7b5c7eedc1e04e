/*
 * Robolectric tests of the block list: its screens and its effect on incoming chat mail. The first
 * test walks from the home avatar through the settings list and the privacy preferences to the
 * block-list screen. It adds an address through the add dialog and removes it through the row's
 * options dialog, checking ContactManager and the adapter after each step. The second test blocks
 * one sender and puts mail from that sender and from an unblocked sender into the account's app
 * label folder. It then runs the mail service and checks that only the unblocked mail becomes a
 * chat message.
 */
package com.elvotra.siju;

import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.ProvidersEmails.GmailManager;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppServers;
import standin.GoogleServers;
import standin.MailServers;

/**
 * The block list: from the settings menu, privacy, block list; add an address and remove it. A blocked sender's chat
 * mail is skipped by the mail service (the service's first connection comes from its 15 s review timer).
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    private static final String BLOCKED = "eva.diaz@nauta.cu";

    @Test
    public void anAddressAddedToTheBlockListIsListedAndRemovedThroughItsOptions() throws Exception {
        SijuApplication app = SijuApplication.getInstance();
        // Written before loadFromPreferences so that AppSettings reads this account.
        app.getPreferences().edit().putString("emailKey", "ana@nauta.cu").putString("passwordKey", "clave").commit();
        AppSettings.loadFromPreferences(app, app.getPreferences());

        // settings menu (the home screen's avatar), privacy, block list
        SubscriptionActivity home = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Drains the main looper after setup, before the avatar is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.profile_image).performClick();
        // Each open call checks that the started intent targets the expected screen before
        // building it from that intent. The settings list's item at position 1 then leads to
        // privacy.
        PrefKeys menu = open(PrefKeys.class, shadowOf(home).getNextStartedActivity());
        ((ListView) menu.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        PrivacyActivity privacy = open(PrivacyActivity.class, shadowOf(menu).getNextStartedActivity());
        // The block list is reached through the preference with key blackListKey.
        tap(privacy, "blackListKey");
        BlackListActivity blackList = open(BlackListActivity.class, shadowOf(privacy).getNextStartedActivity());

        // add: the dialog asks for the address
        blackList.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add dialog is the latest dialog shown, a CodeDialog with an email field and an OK
        // button.
        CodeDialog add = (CodeDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.txt_email)).setText(BLOCKED);
        add.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the dialog is closed, and ContactManager already reports the address as
        // blocked.
        assertFalse(add.isShowing());
        assertTrue(ContactManager.getInstance(blackList).isEmailBlacklisted(BLOCKED));
        // row fails the test if no attached list row shows the address.
        View row = row(blackList, BLOCKED);

        // remove: the row's trash icon, then the options dialog's block-list option
        row.findViewById(R.id.icon_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trash icon opens a MessageOptionsDialog. Its remove option is found by its label and
        // clicked on the first ancestor that has a click listener.
        MessageOptionsDialog options = (MessageOptionsDialog) ShadowDialog.getLatestDialog();
        View remove = withText(options.getWindow().getDecorView(), blackList.getString(R.string.remove_back_list));
        while (!remove.hasOnClickListeners()) {
            remove = (View) remove.getParent();
        }
        remove.performClick();
        // One second of looper time lets delayed main-thread work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(ContactManager.getInstance(blackList).isEmailBlacklisted(BLOCKED));
        // The list is empty again once the only added address is removed.
        assertEquals(0, list(blackList).getAdapter().getItemCount());
    }

    @Test
    public void aBlockedSendersChatMailIsSkippedByTheMailService() throws Exception {
        String account = "ana.perez@gmail.com";
        String friend = "luis.gomez@gmail.com";
        String blocked = "eva.diaz@gmail.com";
        AppServers.start();
        GoogleServers.start();
        GoogleServers.addAccount(account, "Ana", "Perez");
        // The servers are started and the account is added and signed in through ChatTest's
        // helper, so the mail service can reach the account's mailbox.
        ChatTest.signInToGoogle(account);
        // the account, on its trial (the paid state set by the test's own call)
        SijuApplication app = SijuApplication.getInstance();
        app.getPreferences().edit().putString("emailKey", account).putBoolean("isTimeOfertKey", true).commit();
        AppSettings.loadFromPreferences(app, app.getPreferences());
        // Blocked before the service is built, so the address is already listed when mail is read.
        BlackListActivity.addToBlackList(app, blocked);

        // Gmail's filters put the chat mails under the app's labels (IMAP folders)
        MailFolder label = folder(account, GmailManager.appLabel);
        // Both app labels exist as folders before the service connects.
        folder(account, GmailManager.confirmationsLabel);
        // Appended first, so the blocked sender's mail is message 0 of the folder.
        label.appendMessage(chatMail(blocked, account, "Hola desde lejos"), new jakarta.mail.Flags(), new Date());
        label.appendMessage(chatMail(friend, account, "Hola Ana"), new jakarta.mail.Flags(), new Date());

        // Destroyed in finally even when a wait fails, so the service and its timer do not outlive
        // the test.
        ServiceController<SijuMailService> service = Robolectric.buildService(SijuMailService.class).create().startCommand(0, 1);
        try {
            // The supplier gives null until the unblocked sender's message is stored, and true
            // after that.
            waitFor(() -> ChatMessage.find(ChatMessage.class, "email = ?", friend).isEmpty() ? null : true);
            // Waiting for the SIJU_REVIEW flag on message 0, the blocked mail, shows the service
            // has already passed it. That makes the empty check on the next line meaningful rather
            // than early.
            waitFor(() -> label.getMessages().get(0).getFlags().contains("SIJU_REVIEW") ? true : null);
            assertTrue(ChatMessage.find(ChatMessage.class, "email = ?", blocked).isEmpty());
        } finally {
            service.destroy();
        }
    }

    /** The account's mailbox folder, made once per mail server. */
    private static MailFolder folder(String email, String name) throws Exception {
        // Returns the existing IMAP folder or creates it, so asking twice for one name yields one
        // mailbox.
        GreenMailUser user = MailServers.start().getManagers().getUserManager().getUser(email);
        ImapHostManager imap = MailServers.start().getManagers().getImapHostManager();
        MailFolder folder = imap.getFolder(user, name);
        return folder != null ? folder : imap.createMailbox(user, name);
    }

    /** A chat line as the other user's app mails it (its marker in In-Reply-To, the line in the body). */
    private static jakarta.mail.internet.MimeMessage chatMail(String from, String to, String text) throws Exception {
        // The bracketed id from MainActivity.generateRandomId, the -->-- markers and the footer
        // line follow the chat body layout. In-Reply-To takes the id built from the recipient and
        // then the sender.
        jakarta.mail.internet.MimeMessage mail = new jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(new java.util.Properties()));
        mail.setFrom(new jakarta.mail.internet.InternetAddress(from));
        mail.setRecipient(jakarta.mail.Message.RecipientType.TO, new jakarta.mail.internet.InternetAddress(to));
        mail.setHeader("In-Reply-To", Auth.buildMessageId(to, from));
        mail.setSubject("");
        mail.setSentDate(new Date());
        long now = System.currentTimeMillis();
        mail.setText("[" + MainActivity.generateRandomId(now, from) + "] -->--" + text + "--\nEnviado desde SIJU\r\n");
        // saveChanges fills in the derived headers before the mail is appended to a folder.
        mail.saveChanges();
        return mail;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a preference row as the list does. */
    private static void tap(Activity activity, String key) {
        // Finds the preference's position in the screen's root adapter and clicks that position,
        // as a tap on the list row would.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                // Matched by identity against findPreference. If nothing matches, nothing is
                // clicked and the next open call fails on its intent.
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(BlackListActivity screen) {
        RecyclerView list = screen.findViewById(R.id.black_list);
        // Measured at exactly 1080 px wide and at most 5000 px tall, then laid out at the measured
        // height, so the rows become attached children that row can scan.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The list row that shows the address. */
    private static View row(BlackListActivity screen, String text) {
        RecyclerView list = list(screen);
        // Scans only attached children, which is why list lays the view out first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static View withText(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches without
        // being converted to a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
