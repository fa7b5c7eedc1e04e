/*
 * Robolectric tests for the e-mail tab and the detail screen it opens. They run against mails
 * written as RFC 822 files in the app's messages directory and stored as EmailMessage rows. mail()
 * and store() build these fixtures, openEmailTab saves the account and shows the second pager
 * page, and row() lays out the list so a given position is bound. waitUntil polls between
 * main-looper steps because loading happens off the main thread. The last test also counts open
 * IMAP connections on the GreenMail server through reflection.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.MailServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The e-mail tab of the home screen and the detail screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    /**
     * The signed-in account: every fixture mail is addressed to it, and openEmailTab saves it.
     */
    private static final String ACCOUNT = "ana@nauta.cu";

    /**
     * Polls up to 300 times. Each round sleeps 10 ms of real time so background threads progress,
     * then advances the main looper by 100 ms so posted and delayed UI work runs. After roughly 3
     * s of real time and 30 s of looper time, it checks once more and fails with the given label.
     */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A mail as it arrives: HTML with a remote picture, and a text attachment. */
    static MimeMessage mail(String from, String subject) throws Exception {
        // An empty Session is enough because the message is only built and written, never sent.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, ACCOUNT);
        message.setSubject(subject);
        message.setSentDate(new java.util.Date());
        MimeBodyPart body = new MimeBodyPart();
        body.setContent("<p>Adjunto la factura.</p><img src=\"http://pics.example/logo.png\">", "text/html; charset=utf-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("total: 25 CUP", "utf-8");
        attachment.setFileName("factura.txt");
        // The attachment disposition makes the text part an attachment; the detail tests expect it
        // as the single child of the attachments view.
        attachment.setDisposition(MimeBodyPart.ATTACHMENT);
        message.setContent(new MimeMultipart(body, attachment));
        // saveChanges fills in the MIME headers before writeTo serialises the message.
        message.saveChanges();
        return message;
    }

    /** A stored inbox mail whose RFC 822 copy is on disk, as the receive path keeps it. */
    static EmailMessage store(String from, String subject) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file name is the subject with spaces turned into underscores, so "Aviso 12" becomes
        // Aviso_12. Two stores with the same subject write the same file.
        File file = new File(StorageUtils.getMessagesDir(context), subject.replace(' ', '_'));
        try (OutputStream out = new FileOutputStream(file)) {
            mail(from, subject).writeTo(out);
        }
        // The row keeps the file's absolute path and its length cast to int.
        EmailMessage email = new EmailMessage(from, subject, System.currentTimeMillis(), 0L, 1, file.getAbsolutePath(),
                ACCOUNT, "", "", (int) file.length());
        // setFolder(1) files the row where the received-mail test also expects a new mail to land.
        email.setFolder(1);
        email.save();
        return email;
    }

    /** The home screen on its e-mail tab, once the first page is listed. */
    static SubscriptionActivity openEmailTab(int expected) throws InterruptedException {
        // the account as the sign-up saves it
        AppSettings.saveEmailPassword(ACCOUNT, "secreto");
        // updateAccount picks up the credentials saved above before the home screen is built.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).updateAccount(RuntimeEnvironment.getApplication());
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vp)).setCurrentItem(1);
        // The list loads in the background, so this waits until the adapter exists and reports
        // exactly the expected count.
        waitUntil("inbox listed", () -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == expected);
        return activity;
    }

    static RecyclerView list(SubscriptionActivity activity) {
        return activity.findViewById(R.id.emails_list);
    }

    /** Lays the list out (so its rows are bound) and returns the row at position. */
    static View row(SubscriptionActivity activity, int position) {
        RecyclerView list = list(activity);
        // Measuring and laying out binds the visible rows. Scrolling and then laying out again
        // brings the requested position on screen, so its view holder exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 1600);
        // findViewHolderForAdapterPosition returns null for a position that is not bound, so
        // callers pass a position the adapter already holds.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins every TextView's text in depth-first order, each followed by '|'. A test can then
     * match a whole text: "Aviso 1|" does not match the rows of mails 10, 11 or 12.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void theInboxListsTenMailsAPageAndSearches() throws Exception {
        // Twelve mails, two more than a page holds, and only the third has a subject the search
        // below finds.
        for (int i = 1; i <= 12; i++) {
            store("luis@nauta.cu", (i == 3 ? "Factura de marzo " : "Aviso ") + i);
        }
        // Only the first page of ten rows is expected at first.
        SubscriptionActivity activity = openEmailTab(10);
        assertTrue(texts(row(activity, 0)).contains("Aviso 12"));
        // the sender and subject take the row's width beside the picture (the line above the row takes none of it)
        assertTrue(row(activity, 0).findViewById(R.id.subject).getWidth() > 0);

        // binding the last row asks for the next page, which is added once
        row(activity, 9);
        // The two remaining mails arrive asynchronously, after the last bound row asks for them.
        waitUntil("second page", () -> list(activity).getAdapter().getItemCount() == 12);
        row(activity, 11);
        // Binding the last row again and running the looper for a second must not add rows; the
        // count stays 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(12, list(activity).getAdapter().getItemCount());
        assertTrue(texts(row(activity, 11)).contains("Aviso 1|"));

        // The edit field is the second child of the search view's first child; a change to the
        // search view's layout would move it.
        EditText search = (EditText) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.search_view)).getChildAt(0)).getChildAt(1);
        search.setText("Factura");
        // The search runs off the main thread, and exactly one match is expected.
        waitUntil("search result", () -> list(activity).getAdapter().getItemCount() == 1);
        assertTrue(texts(row(activity, 0)).contains("Factura de marzo 3"));
    }

    @Test
    public void aTappedMailOpensWithItsBodyAndItsAttachmentIsSaved() throws Exception {
        EmailMessage stored = store("luis@nauta.cu", "Factura de marzo");
        SubscriptionActivity home = openEmailTab(1);
        row(home, 0).findViewById(R.id.content_item).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(EmailDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The seen flag is read back from storage right after the click, so it must already be
        // saved.
        assertTrue(EmailMessage.findById(EmailMessage.class, stored.getId()).isSeen());

        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class, opened).setup().get();
        ViewGroup attachments = detail.findViewById(R.id.attachments);
        // The attachments view gaining its one child shows the mail file has been parsed.
        waitUntil("body loaded", () -> attachments.getChildCount() == 1);
        assertEquals("Factura de marzo", ((TextView) detail.findViewById(R.id.email_subject)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.email_from)).getText().toString().contains("luis@nauta.cu"));
        HtmlWebView body = detail.findViewById(R.id.message_content);
        // The shadow records the last loadDataWithBaseURL call; its data is the HTML given to the
        // view.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(body).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Adjunto la factura."));
        // the remote picture stays blocked until the user asks for it
        assertTrue(body.getSettings().getBlockNetworkLoads());
        View showPictures = detail.findViewById(R.id.email_show_pictures);
        assertEquals(View.VISIBLE, showPictures.getVisibility());
        showPictures.performClick();
        assertFalse(body.getSettings().getBlockNetworkLoads());

        assertEquals("factura.txt", ((TextView) attachments.getChildAt(0).findViewById(R.id.attachment_name)).getText().toString());
        attachments.getChildAt(0).findViewById(R.id.download).performClick();
        // Robolectric's download manager shadow counts completed downloads; saving the attachment
        // must register one.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil("attachment saved", () -> downloads.getCompletedDownloadsCount() == 1);
        File saved = new File(StorageUtils.getAttachmentsDir(), "factura.txt");
        // The saved file must hold exactly the attachment's text.
        assertEquals("total: 25 CUP", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The latest toast must name the saved file's absolute path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved.getAbsolutePath()));
    }

    @Test
    public void aReceivedMailAppearsInTheInboxWithANotification() throws Exception {
        store("luis@nauta.cu", "Aviso");
        SubscriptionActivity activity = openEmailTab(1);

        // a mail that is not a chat line, as the receive path keeps it
        MimeMessage received = mail("pedro@nauta.cu", "Reunión del lunes");
        // The controller builds and stores the mail directly, with no mail server involved.
        MessagingController controller = MessagingController.getInstance(activity, AppSettings.getInstance(activity));
        ArrayList<String> from = new ArrayList<>();
        from.add("pedro@nauta.cu");
        EmailMessage local = controller.buildLocalMessage(0, received, "", from, "");
        // The checks below find the stored row filed in folder 1 with its one attachment.
        controller.saveEmailMessage(AppSettings.getInstance(activity), local, received);
        // Idling the looper lets the inbox refresh on the main thread, so the new mail shows as
        // the first of two rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertTrue(texts(row(activity, 0)).contains("Reunión del lunes"));
        EmailMessage saved = EmailMessage.findById(EmailMessage.class, local.getId());
        assertEquals(1, saved.getFolder());
        assertEquals(1, saved.getAttachments().size());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null unless a notification with this id has been posted.
        assertNotNull(shadowOf(notifications).getNotification(465027));
    }

    @Test
    public void theDetailScreenStarsAndDeletesTheMail() throws Exception {
        EmailMessage stored = store("luis@nauta.cu", "Aviso de corte");
        SubscriptionActivity home = openEmailTab(1);
        row(home, 0).findViewById(R.id.content_item).performClick();
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil("body loaded", () -> ((ViewGroup) detail.findViewById(R.id.attachments)).getChildCount() == 1);

        // the header's star flips the stored flag each time
        detail.findViewById(R.id.email_flag).performClick();
        // Each click is read back from storage, so the flag is saved at once, not when the screen
        // closes.
        assertTrue(EmailMessage.findById(EmailMessage.class, stored.getId()).isFlagged());
        detail.findViewById(R.id.email_flag).performClick();
        assertFalse(EmailMessage.findById(EmailMessage.class, stored.getId()).isFlagged());

        // Delete from the options menu first asks in a MaterialDialog whose text holds the number
        // of mails, 1 here.
        shadowOf(detail).clickMenuItem(R.id.delete);
        com.afollestad.materialdialogs.MaterialDialog dialog =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("¿Eliminar 1 correo(s)?", dialog.getContentView().getText().toString());
        // Confirming finishes the screen and marks the row deleted; findById still finds it, so
        // the row is flagged, not removed.
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(EmailMessage.findById(EmailMessage.class, stored.getId()).isDeleted());
    }

    @Test
    public void anInlinePictureIsServedToTheBodyFromItsPart() throws Exception {
        // A multipart/related mail whose HTML refers to a picture part by Content-ID.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("luis@nauta.cu"));
        message.setRecipients(Message.RecipientType.TO, ACCOUNT);
        message.setSubject("Logo");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>Nuevo logo:</p><img src=\"cid:logo@nauta.cu\">", "text/html; charset=utf-8");
        MimeBodyPart picture = new MimeBodyPart();
        // Arbitrary bytes; the test checks only that they come back unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        picture.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(png, "image/png")));
        // The Content-ID header has angle brackets, while the cid: URL in the HTML has none, so
        // the lookup must match the two forms.
        picture.setContentID("<logo@nauta.cu>");
        picture.setDisposition(MimeBodyPart.INLINE);
        message.setContent(new MimeMultipart("related", html, picture));
        message.saveChanges();
        File file = new File(StorageUtils.getMessagesDir(RuntimeEnvironment.getApplication()), "logo");
        try (OutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }
        EmailMessage email = new EmailMessage("luis@nauta.cu", "Logo", System.currentTimeMillis(), 0L, 1,
                file.getAbsolutePath(), ACCOUNT, "", "", (int) file.length());
        email.setFolder(1);
        email.save();

        SubscriptionActivity home = openEmailTab(1);
        row(home, 0).findViewById(R.id.content_item).performClick();
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        HtmlWebView body = detail.findViewById(R.id.message_content);
        // Waits until the body has been handed to the WebView.
        waitUntil("body loaded", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);

        // A minimal GET request for the cid: URL, like the one the WebView makes for the img tag.
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("cid:logo@nauta.cu"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // Calls the view's client directly: it must answer the cid: request with the part's bytes.
        android.webkit.WebResourceResponse response = shadowOf(body).getWebViewClient().shouldInterceptRequest(body, request);
        assertArrayEquals(png, org.apache.commons.io.IOUtils.toByteArray(response.getData()));
    }

    @Test
    public void downloadingAPartlyReceivedMailClosesTheMailboxConnectionOfTheOneBefore() throws Exception {
        // Gives the server account the same credentials that openEmailTab saves.
        MailServers.setUser(ACCOUNT, "secreto");
        // a new process: the mail controller takes this account, not one an earlier test left in it
        java.lang.reflect.Field controller = MessagingController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a controller for this account.
        controller.set(null, null);
        com.icegreen.greenmail.user.GreenMailUser user = MailServers.start().getManagers().getUserManager().getUser(ACCOUNT);
        com.icegreen.greenmail.imap.ImapHostManager imap = MailServers.start().getManagers().getImapHostManager();
        // The folder named by MainActivity.IB() on the server, created when the user has none yet.
        com.icegreen.greenmail.store.MailFolder box = imap.getFolder(user, MainActivity.IB()) != null
                ? imap.getFolder(user, MainActivity.IB()) : imap.createMailbox(user, MainActivity.IB());
        // two mails of which only the headers were received, the rest left on the server
        for (String subject : new String[] {"Aviso 1", "Aviso 2"}) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            mail("luis@nauta.cu", subject).writeTo(bytes);
            EmailMessage email = store("luis@nauta.cu", subject);
            // The server store takes the jakarta mail type, so the written bytes are parsed again
            // into it. The returned UID is kept on the local row.
            email.uID = box.appendMessage(new jakarta.mail.internet.MimeMessage(null,
                    new java.io.ByteArrayInputStream(bytes.toByteArray())), new jakarta.mail.Flags(), new java.util.Date());
            email.body = "";
            // An empty body and the incomplete flag are what the detail screen's download-rest
            // button acts on.
            email.isMessageIncomplete = true;
            email.save();
        }
        SubscriptionActivity home = openEmailTab(2);
        // An array so the lambda below can read a value the loop sets; it holds the connection
        // count after the first download.
        int[] afterFirst = new int[1];
        for (int i = 0; i < 2; i++) {
            row(home, i).findViewById(R.id.content_item).performClick();
            EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            detail.findViewById(R.id.email_download_rest).performClick();
            waitUntil("mail downloaded", () -> ((ViewGroup) detail.findViewById(R.id.attachments)).getChildCount() == 1);
            // Set only on the first pass; the second pass keeps the earlier count.
            afterFirst[0] = i == 0 ? imapConnections() : afterFirst[0];
        }
        // the second download closes the first one's connection to the mailbox
        waitUntil("as many connections as after the first download", () -> imapConnections() == afterFirst[0]);
    }

    /** The IMAP connections the mail server holds open. */
    private static int imapConnections() {
        // Reads GreenMail's private list of connection handlers on the IMAP server by reflection;
        // its size is the number of connections held open. Any reflection error fails the test as
        // an AssertionError.
        try {
            java.lang.reflect.Field handlers = com.icegreen.greenmail.server.AbstractServer.class.getDeclaredField("handlers");
            handlers.setAccessible(true);
            return ((java.util.List<?>) handlers.get(MailServers.start().getImap())).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
