/*
 * Drives the compose screen end to end under Robolectric. Each test opens ComposeActivity from the
 * intent a real start produced: the home screen's new-mail button, the detail screen's Reply, a
 * draft row or EmailComposer. It then fills the fields, presses a menu item, and polls both
 * MailServers for the delivered MimeMessage and the local EmailMessage table for the folder the
 * mail landed in. The @Before step resets both passwords and purges the server, so each test
 * starts with an empty received list and receivedBy can take the first match. The home screen,
 * bound rows, stored inbox mails and polling all come from EmailTest's static helpers.
 */
package com.elvotra.siju;

import static com.elvotra.siju.EmailTest.list;
import static com.elvotra.siju.EmailTest.openEmailTab;
import static com.elvotra.siju.EmailTest.row;
import static com.elvotra.siju.EmailTest.store;
import static com.elvotra.siju.EmailTest.texts;
import static com.elvotra.siju.EmailTest.waitUntil;
import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import standin.GoogleServers;
import standin.MailServers;

/** The compose screen: new mails, replies and drafts, sent through the outbox to the mail stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailComposeTest {

    /**
     * The recipient of every sent mail and the sender of the stored mails that get replied to, so
     * a reply's To field is expected to come back as this address.
     */
    private static final String OTHER = "luis@nauta.cu";

    @Before
    public void servers() throws Exception {
        // The first password is the one openEmailTab saves for the app, so sends authenticate; the
        // failure test changes it on the server to make the send fail.
        MailServers.setUser("ana@nauta.cu", "secreto");
        MailServers.setUser(OTHER, "clave");
        // Empties the server's received list, which receivedBy's first match and the zero-count
        // assertion in the failure test both rely on.
        MailServers.purge();
    }

    /** Opens the one listed inbox mail and taps the detail screen's Reply. */
    private static ComposeActivity replyToTheOnlyMail() throws Exception {
        // Expects exactly one listed inbox mail, so the caller must have saved one first, through
        // store or by hand.
        SubscriptionActivity home = openEmailTab(1);
        row(home, 0).findViewById(R.id.content_item).performClick();
        // Robolectric only records the started intent, so the detail screen is built here from it.
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The body counts as loaded once the stored mail's one attachment row is shown; Reply is
        // tapped only after that.
        waitUntil("body loaded", () -> ((ViewGroup) detail.findViewById(R.id.attachments)).getChildCount() == 1);
        ((ViewGroup) detail.findViewById(R.id.preview_control_panel)).getChildAt(0).performClick();

        // The reply intent was started by the detail screen, so it is taken from that screen's
        // shadow, not from home.
        return compose(shadowOf(detail).getNextStartedActivity());
    }

    private static ComposeActivity compose(Intent intent) {
        // setup runs create, start and resume, so fields prefilled from the intent are in place
        // when this returns.
        return Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
    }

    private static void type(ComposeActivity compose, int id, String text) {
        ((EditText) compose.findViewById(id)).setText(text);
    }

    private static String field(ComposeActivity compose, int id) {
        // Reads what the screen shows, used to check what a reply or a reopened draft filled in.
        return ((EditText) compose.findViewById(id)).getText().toString();
    }

    private static MimeMessage receivedBy(String email) throws Exception {
        // Returns the first received message whose first recipient contains email; null means none
        // yet, and waitFor keeps polling.
        for (MimeMessage message : MailServers.start().getReceivedMessages()) {
            if (message.getAllRecipients()[0].toString().contains(email)) {
                return message;
            }
        }
        return null;
    }

    private static List<EmailMessage> inFolder(int folder) {
        // Folder numbers are matched as strings because find takes its arguments as strings.
        return EmailMessage.find(EmailMessage.class, "folder=?", String.valueOf(folder));
    }

    @Test
    public void aNewMailFromTheEmailTabReachesTheOtherAccount() throws Exception {
        // The inbox is empty here, so the tab is awaited with zero rows.
        SubscriptionActivity home = openEmailTab(0);
        home.findViewById(R.id.fab_new).performClick();
        ComposeActivity compose = compose(shadowOf(home).getNextStartedActivity());
        type(compose, R.id.compose_to, OTHER);
        type(compose, R.id.compose_subject, "Cena del viernes");
        type(compose, R.id.message_content, "¿Vienes a las ocho?");
        shadowOf(compose).clickMenuItem(R.id.compose_send);

        // Sending goes through the outbox in the background, so the server is polled rather than
        // read at once.
        MimeMessage received = waitFor(() -> receivedBy(OTHER));
        assertEquals("Cena del viernes", received.getSubject());
        // The cast holds because the sent mail arrives as a single text body.
        assertTrue(((String) received.getContent()).contains("¿Vienes a las ocho?"));
        // Folder 3 is where the mail ends after a successful send.
        waitUntil("moved to sent", () -> inFolder(3).size() == 1);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void aReplyQuotesTheOriginalAndAnswersIt() throws Exception {
        // store writes the original's RFC 822 copy to disk; its Message-ID header is what the
        // reply must point back to.
        EmailMessage original = store(OTHER, "Factura de marzo");
        ComposeActivity compose = replyToTheOnlyMail();
        assertEquals(OTHER, field(compose, R.id.compose_to));
        assertEquals("Re: Factura de marzo", field(compose, R.id.compose_subject));
        // The quote sits in its own field: the original's HTML paragraph turned into a "> "
        // prefixed text line.
        assertTrue(field(compose, R.id.quoted_text).contains("> Adjunto la factura."));
        type(compose, R.id.message_content, "Recibida, gracias.");
        shadowOf(compose).clickMenuItem(R.id.compose_send);

        MimeMessage reply = waitFor(() -> receivedBy(OTHER));
        String text = (String) reply.getContent();
        // The typed answer comes first and the quote follows it in the single sent text.
        assertTrue(text.startsWith("Recibida, gracias."));
        assertTrue(text.contains("> Adjunto la factura."));
        // In-Reply-To must equal the original's Message-ID, read back from the stored copy.
        assertEquals(original.getMessage().getHeader("Message-ID")[0], reply.getHeader("In-Reply-To")[0]);
        // After the send, the original's stored row is flagged answered.
        assertTrue(EmailMessage.findById(EmailMessage.class, original.getId()).isAnswered());
    }

    @Test
    public void aReplyToAMailWithoutFromOrReplyToOpensWithAnEmptyTo() throws Exception {
        // Built with EmailTest.mail, which uses javax.mail, not the jakarta type imported above.
        javax.mail.internet.MimeMessage mail = EmailTest.mail(OTHER, "Aviso sin remitente");
        // the copy on disk has neither From nor Reply-To; the inbox row keeps a sender to list it by
        mail.removeHeader("From");
        File file = new File(StorageUtils.getMessagesDir(RuntimeEnvironment.getApplication()), "sin_remitente");
        try (OutputStream out = new FileOutputStream(file)) {
            mail.writeTo(out);
        }
        // The row still names a sender so the inbox lists it; only the file on disk lacks From.
        EmailMessage stored = new EmailMessage(OTHER, "Aviso sin remitente", System.currentTimeMillis(), 0L, 1,
                file.getAbsolutePath(), "ana@nauta.cu", "", "", (int) file.length());
        stored.setFolder(1);
        stored.save();
        ComposeActivity compose = replyToTheOnlyMail();
        // With no From or Reply-To in the file, To stays empty rather than falling back to the
        // row's sender.
        assertEquals("", field(compose, R.id.compose_to));
        assertEquals("Re: Aviso sin remitente", field(compose, R.id.compose_subject));
    }

    @Test
    public void aSavedDraftReopensFromTheDraftsFolder() throws Exception {
        SubscriptionActivity home = openEmailTab(0);
        home.findViewById(R.id.fab_new).performClick();
        ComposeActivity compose = compose(shadowOf(home).getNextStartedActivity());
        type(compose, R.id.compose_to, OTHER);
        type(compose, R.id.compose_subject, "Lista de compras");
        type(compose, R.id.message_content, "pan, leche");
        shadowOf(compose).clickMenuItem(R.id.compose_save_draft);
        // Folder 4 holds saved drafts; nothing is sent.
        waitUntil("draft stored", () -> inFolder(4).size() == 1);

        // btn_draft switches the list to the drafts, which must show the one saved draft.
        home.findViewById(R.id.btn_draft).performClick();
        waitUntil("drafts listed", () -> list(home).getAdapter().getItemCount() == 1);
        assertTrue(texts(row(home, 0)).contains("Lista de compras"));
        // Tapping a draft row starts the compose screen, not the detail screen.
        row(home, 0).findViewById(R.id.content_item).performClick();

        ComposeActivity reopened = compose(shadowOf(home).getNextStartedActivity());
        assertEquals(OTHER, field(reopened, R.id.compose_to));
        assertEquals("Lista de compras", field(reopened, R.id.compose_subject));
        // trim accepts whitespace around the restored body.
        assertEquals("pan, leche", field(reopened, R.id.message_content).trim());
    }

    @Test
    public void aReplySavedAsDraftReopensWithItsQuoteApart() throws Exception {
        store(OTHER, "Factura de marzo");
        SubscriptionActivity home = openEmailTab(1);
        row(home, 0).findViewById(R.id.content_item).performClick();
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil("body loaded", () -> ((ViewGroup) detail.findViewById(R.id.attachments)).getChildCount() == 1);
        ((ViewGroup) detail.findViewById(R.id.preview_control_panel)).getChildAt(0).performClick();
        ComposeActivity compose = compose(shadowOf(detail).getNextStartedActivity());
        type(compose, R.id.message_content, "Lo reviso mañana.");
        // The draft is saved from a reply, so it carries both the typed text and the quote.
        shadowOf(compose).clickMenuItem(R.id.compose_save_draft);
        waitUntil("draft stored", () -> inFolder(4).size() == 1);

        // openDraft is called directly with the stored row instead of going through the drafts
        // list.
        EmailComposer.openDraft(home, inFolder(4).get(0));
        ComposeActivity reopened = compose(shadowOf(home).getNextStartedActivity());
        // Compared without trim: the body field holds only the typed text, and the quote is
        // restored to its own field.
        assertEquals("Lo reviso mañana.", field(reopened, R.id.message_content));
        assertTrue(field(reopened, R.id.quoted_text).contains("> Adjunto la factura."));
        assertEquals("Re: Factura de marzo", field(reopened, R.id.compose_subject));
    }

    @Test
    public void aMailFromASignedInGmailAccountReachesTheOtherAccount() throws Exception {
        // The sender here is a signed-in Gmail account, not the Nauta account the other tests use.
        GoogleServers.start();
        GoogleServers.addAccount("carla@gmail.com", "Carla", "Diaz");
        ChatTest.signInToGoogle("carla@gmail.com");
        ChatTest.logIn("carla@gmail.com", "");
        // The intent already names the recipient, so no To is typed.
        ComposeActivity compose = compose(EmailComposer.newComposeIntent(RuntimeEnvironment.getApplication(), OTHER));
        type(compose, R.id.compose_subject, "Fotos del viaje");
        type(compose, R.id.message_content, "Te las mando mañana.");
        shadowOf(compose).clickMenuItem(R.id.compose_send);

        MimeMessage received = waitFor(() -> receivedBy(OTHER));
        assertEquals("Fotos del viaje", received.getSubject());
        // The From address is the Gmail account that signed in.
        assertTrue(received.getFrom()[0].toString().contains("carla@gmail.com"));
        waitUntil("moved to sent", () -> inFolder(3).size() == 1);
    }

    @Test
    public void aFailedSendGoesToTheFailedFolderAndIsRetried() throws Exception {
        // the server no longer takes the password the app has
        MailServers.setUser("ana@nauta.cu", "cambiada");
        SubscriptionActivity home = openEmailTab(0);
        home.findViewById(R.id.fab_new).performClick();
        ComposeActivity compose = compose(shadowOf(home).getNextStartedActivity());
        type(compose, R.id.compose_to, OTHER);
        type(compose, R.id.compose_subject, "Horario");
        type(compose, R.id.message_content, "Abrimos a las nueve.");
        shadowOf(compose).clickMenuItem(R.id.compose_send);

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 465028, the failure's announcement.
        waitUntil("failure announced", () -> shadowOf(notifications).getNotification(465028) != null);
        // The failed mail waits in folder 6, and the server received nothing.
        assertEquals(1, inFolder(6).size());
        assertEquals(0, MailServers.start().getReceivedMessages().length);

        // The server password is restored so that the retry can authenticate.
        MailServers.setUser("ana@nauta.cu", "secreto");
        // The list opened by btn_send shows the failed mail as its one row.
        home.findViewById(R.id.btn_send).performClick();
        waitUntil("sent folder listed", () -> list(home).getAdapter().getItemCount() == 1);
        row(home, 0).findViewById(R.id.content_item).performLongClick();
        // The long click starts an action mode; idling the looper lets its menu be built.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ChatListTest.actionModeMenu(home.getWindow().getDecorView(), R.id.action_reintent);
        assertTrue(menu.findItem(R.id.action_reintent).isVisible());
        // Triggers the retry item as if it were tapped in the action bar.
        menu.performIdentifierAction(R.id.action_reintent, 0);

        waitUntil("retried", () -> inFolder(3).size() == 1);
        // Index 0 is the retried mail, because purge and the failed attempt left no other message
        // on the server.
        assertEquals("Horario", MailServers.start().getReceivedMessages()[0].getSubject());
    }
}
