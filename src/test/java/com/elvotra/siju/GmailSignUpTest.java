/*
 * Runs the Gmail sign-up through the welcome screen, the phone form and a browser sign-in answered
 * over HTTP by AppServers and GoogleServers, then checks what reaches a watched Gmail mailbox.
 * signInPageOpened, signInPage and browse take the flow as far as the redirect handed back to
 * SignUpActivity. watchedGmailAccount goes further: it builds the home screen and waits for the
 * history id and the renewed filters, so that later mails trigger pushes. Mails are sent with
 * javax.mail Transport, and each check repeats JobHost.run on MessagesJobIntentService inside
 * waitFor until the chat line or e-mail row appears.
 */
package com.elvotra.siju;

import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvotra.siju.ProvidersEmails.MessagesJobIntentService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.InputStream;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.AppServers;
import standin.GoogleServers;

/** Sign-up with a Gmail account: welcome screen, phone, Google sign-in, pushed code, Gmail set-up, intro, home. */
@RunWith(RobolectricTestRunner.class)
public class GmailSignUpTest {

    /**
     * Both accounts are registered on GoogleServers before each test; OTHER is the one whose
     * sign-in is refused.
     */
    private static final String EMAIL = "ana.perez@gmail.com";
    private static final String OTHER = "luis.gomez@gmail.com";

    @Before
    public void servers() throws Exception {
        AppServers.start();
        GoogleServers.start();
        GoogleServers.addAccount(EMAIL, "Ana", "Perez");
        GoogleServers.addAccount(OTHER, "Luis", "Gomez");
    }

    @Test
    public void aGmailUserSignsUpFromTheWelcomeScreenToTheHomeScreen() throws Exception {
        SignUpActivity signUp = signInPageOpened("5551234567");
        ShadowActivity shadow = shadowOf(signUp);
        Intent page = signInPage(signUp);
        // The redirect that browse follows from the allow link is handed back as the browser's
        // result.
        shadow.receiveResult(page, Activity.RESULT_OK, new Intent().setData(browse(page.getData(), EMAIL, true)));

        // the code comes by push, the Gmail set-up runs, the account is saved and the permission dialog shows
        MaterialDialog permissions = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof MaterialDialog && dialog.isShowing()
                    && "Permisos requeridos".contentEquals(((MaterialDialog) dialog).getTitleView().getText())
                    ? (MaterialDialog) dialog : null;
        });
        assertEquals(EMAIL, SijuApplication.getInstance().getPreferences().getString(PrefKeys.emailKey(), ""));
        assertTrue(GoogleServers.userLabels(EMAIL).contains("SIJU"));
        assertEquals(1, GoogleServers.filters(EMAIL).size());
        // The country code set to 1 in signInPageOpened prefixes the typed number: "+1" and
        // "5551234567" give "+15551234567".
        assertEquals("+15551234567", AppServers.phoneOf(EMAIL));

        // After the positive button, the grant and its result are delivered by hand, since
        // Robolectric does not answer the permission request.
        permissions.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(signUp.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signUp.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // started drops every other started intent until IntroActivity's.
        Intent intro = started(signUp, IntroActivity.class);

        // the four intro slides, then the home screen
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        for (int slide = 0; slide < 4; slide++) {
            // Each slide's fragment is found by the ViewPager fragment tag
            // "android:switcher:<container id>:<position>"; idling after next moves the pager on.
            Fragment page2 = introActivity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + slide);
            page2.getView().findViewById(R.id.btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The fourth next leads to the home screen.
        started(introActivity, SubscriptionActivity.class);
    }

    @Test
    public void aRefusedGoogleSignInShowsTheFailureAndSavesNoAccount() throws Exception {
        SignUpActivity signUp = signInPageOpened("5557654321");
        ShadowActivity shadow = shadowOf(signUp);
        Intent page = signInPage(signUp);
        // The deny link's redirect makes the sign-in fail.
        shadow.receiveResult(page, Activity.RESULT_OK, new Intent().setData(browse(page.getData(), OTHER, false)));

        // waitFor polls until the snackbar's text view exists.
        TextView snackbar = waitFor(() -> signUp.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text));
        assertTrue(snackbar.getText().toString().startsWith("Auth Google Fallida"));
        // The button is enabled again for another try, and neither an e-mail nor a phone is saved.
        assertTrue(signUp.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("", SijuApplication.getInstance().getPreferences().getString(PrefKeys.emailKey(), ""));
        assertNull(AppServers.phoneOf(OTHER));
    }

    @Test
    public void aChatMailToTheGmailAccountArrivesInItsChatByTheMailboxPush() throws Exception {
        String marta = "marta.diaz@gmail.com";
        // Returns only once the mailbox is watched, so the next mail produces a push.
        watchedGmailAccount(marta, "Marta", "Diaz", "5552223344");

        // a Nauta user's device sends Marta a chat line
        chatMail("ana@nauta.cu", marta, "SIJU", "[1797000000000-77] -->--Hola Marta--\nEnviado desde SIJU\r\n");

        // Gmail labels it and notifies; the push (newChange) queues the history job, which stores the line in the chat
        ChatMessage line = waitFor(() -> {
            // The job is run on every poll because pushes queue their work asynchronously.
            JobHost.run(MessagesJobIntentService.class);
            return ChatMessage.find(ChatMessage.class, "email = ?", "ana@nauta.cu").stream().findFirst().orElse(null);
        });
        assertEquals("Hola Marta", line.message);
        // idUnique is taken from the bracketed part before the arrow.
        assertEquals("1797000000000-77", line.idUnique);
    }

    @Test
    public void aCardAGroupAndItsLineReachTheGmailAccountAndABlockedSendersLineDoesNot() throws Exception {
        String raul = "raul.soto@gmail.com";
        watchedGmailAccount(raul, "Raul", "Soto", "5554445566");
        // The sender is blocked before her line is sent.
        BlackListActivity.addToBlackList(SijuApplication.getInstance(), "eva@nauta.cu");

        chatMail("eva@nauta.cu", raul, "SIJU", "[1797000000000-10] -->--Hola Raul--\nEnviado desde SIJU\r\n");
        // The From carries a display name, and the JSON body gives the card type 17 and its text.
        chatMail("Rosa Marín <rosa@nauta.cu>", raul, "SIJU", "{\"m\":\"Feliz día\", \"t\":\"17\", \"qM\":\"\", "
                + "\"u\":\"1797000000000-11\", \"dT\":\"1797000000000\", \"vJ\":{\"background\":\"#4CAF50\"}}\nEnviado desde SIJU\r\n");
        // The group's admin mail for access code G-7; the room is created from it.
        chatMail("rosa@nauta.cu", raul, "Vecinos", JsonRequests.adminEmailJson("G-7", "rosa@nauta.cu", 2352, raul));
        ChatRoom room = waitFor(() -> {
            JobHost.run(MessagesJobIntentService.class);
            // Polls until a room with access code G-7 exists.
            return MainActivity.findAccessCode("G-7");
        });
        // The line names the group code and its author, so it is stored in that room.
        chatMail("rosa@nauta.cu", raul, "Vecinos",
                "[1797000000000-12] -->--Hola vecinos--\n{G-7} -->--\n{{rosa@nauta.cu}} -->--\nEnviado desde SIJU\r\n");
        ChatMessage line = waitFor(() -> {
            JobHost.run(MessagesJobIntentService.class);
            return ChatMessage.find(ChatMessage.class, "idUnique = ?", "1797000000000-12").stream().findFirst().orElse(null);
        });

        // The line joins the room created from the admin mail.
        assertEquals(room.getId(), line.roomID);
        // the group's creation is listed, and told in the group, once
        assertEquals(1, ChatMessage.count(ChatMessage.class, "roomID = ? AND type = 9", new String[]{String.valueOf(room.getId())}));
        ChatMessage card = ChatMessage.find(ChatMessage.class, "idUnique = ?", "1797000000000-11").get(0);
        assertEquals(17, card.type);
        assertEquals("Feliz día", card.message);
        // The user's name comes from the From address's display name.
        assertEquals("Rosa Marín", User.find(User.class, "email = ?", "rosa@nauta.cu").get(0).name);
        // The blocked sender's line leaves no chat message.
        assertEquals(0, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"eva@nauta.cu"}));
    }

    @Test
    public void aSignedMailThatIsNoChatLineArrivesAsAnEmailWithTheNewMailNotification() throws Exception {
        String rosa = "rosa.vega@gmail.com";
        SignUpActivity signUp = watchedGmailAccount(rosa, "Rosa", "Vega", "5553334455");
        // E-mail is turned on so that mails which are not chat lines are kept as e-mails.
        AppSettings.getInstance(signUp).setActivateEmail(signUp, true);

        // two mails with a part beside their text, signed as SIJU mails are but from no contact and with no chat line
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "smtp.nauta.cu");
        smtp.put("mail.smtp.port", "25");
        for (String subject : new String[]{"Reunión del lunes", "Acta del lunes"}) {
            MimeMessage mail = new MimeMessage(javax.mail.Session.getInstance(smtp));
            mail.setFrom(new InternetAddress("pedro.ruiz@gmail.com"));
            mail.setRecipient(Message.RecipientType.TO, new InternetAddress(rosa));
            mail.setSubject(subject);
            javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
            javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
            text.setText("Nos vemos a las diez.\nEnviado desde SIJU\n", "utf-8");
            javax.mail.internet.MimeBodyPart file = new javax.mail.internet.MimeBodyPart();
            file.setText("orden del día", "utf-8");
            file.setFileName("orden.txt");
            parts.addBodyPart(text);
            parts.addBodyPart(file);
            mail.setContent(parts);
            Transport.send(mail);
        }
        // both pushes are queued before the history job runs, so the second lists the second mail again
        waitFor(() -> JobHost.work.size() == 2 ? true : null);

        // the SIJU filter labels them, the pushes queue the history job, the RAW fetch keeps each as an e-mail, once
        EmailMessage saved = waitFor(() -> {
            JobHost.run(MessagesJobIntentService.class);
            return EmailMessage.find(EmailMessage.class, "subject = ?", "Reunión del lunes").stream().findFirst().orElse(null);
        });
        assertEquals(1, saved.getFolder());
        assertEquals(1, saved.getAttachments().size());
        // The second mail is stored once, even though both pushes list it.
        assertEquals(1, EmailMessage.count(EmailMessage.class, "subject = ?", new String[]{"Acta del lunes"}));
        assertEquals(0, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"pedro.ruiz@gmail.com"}));
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                signUp.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The same new-mail notification id as in EmailTest.
        assertNotNull(shadowOf(notifications).getNotification(465027));
    }

    @Test
    public void aMailWithNoSenderOnTheSijuLabelDoesNotStopTheChatLineMailedAfterIt() throws Exception {
        String elena = "elena.mora@gmail.com";
        watchedGmailAccount(elena, "Elena", "Mora", "5556667788");

        // a signed mail with no From header, in parts, so the history job fetches it in RAW
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "smtp.nauta.cu");
        smtp.put("mail.smtp.port", "25");
        // mail.smtp.from sets the SMTP envelope sender, so the mail can be sent without a From
        // header.
        smtp.put("mail.smtp.from", "avisos@nauta.cu");
        MimeMessage mail = new MimeMessage(javax.mail.Session.getInstance(smtp));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(elena));
        mail.setSubject("Aviso");
        javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText("Corte de luz el martes.\nEnviado desde SIJU\n", "utf-8");
        parts.addBodyPart(text);
        mail.setContent(parts);
        Transport.send(mail);
        // A chat line sent after the senderless mail, whose arrival the test checks.
        chatMail("ana@nauta.cu", elena, "SIJU", "[1797000000000-88] -->--Hola Elena--\nEnviado desde SIJU\r\n");

        ChatMessage line = waitFor(() -> {
            JobHost.run(MessagesJobIntentService.class);
            return ChatMessage.find(ChatMessage.class, "idUnique = ?", "1797000000000-88").stream().findFirst().orElse(null);
        });
        assertEquals("Hola Elena", line.message);
    }

    /** A chat mail as a Nauta user's device sends it to a Gmail user (the marker in In-Reply-To). */
    private static void chatMail(String from, String to, String subject, String text) throws Exception {
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "smtp.nauta.cu");
        smtp.put("mail.smtp.port", "25");
        MimeMessage mail = new MimeMessage(javax.mail.Session.getInstance(smtp));
        InternetAddress sender = new InternetAddress(from);
        // Re-sets the display name encoded as UTF-8, so a name such as "Rosa Marín" survives; for
        // a bare address the name is null.
        sender.setPersonal(sender.getPersonal(), "utf-8");
        mail.setFrom(sender);
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        // In-Reply-To carries the marker Auth.buildMessageId builds from the recipient and sender
        // addresses.
        mail.setHeader("In-Reply-To", com.elvotra.siju.Auth.Auth.buildMessageId(to, sender.getAddress()));
        mail.setHeader("X-Mailer", "SIJU");
        mail.setSubject(subject);
        mail.setText(text, "utf-8");
        Transport.send(mail);
    }

    /** A Gmail user signed up, on the home screen, whose mailbox is watched (the SIJU label, the filters renewed). */
    private static SignUpActivity watchedGmailAccount(String email, String given, String family, String phone)
            throws Exception {
        GoogleServers.addAccount(email, given, family);
        SignUpActivity signUp = signInPageOpened(phone);
        Intent page = signInPage(signUp);
        // The allow link's redirect finishes the Google sign-in.
        shadowOf(signUp).receiveResult(page, Activity.RESULT_OK, new Intent().setData(browse(page.getData(), email, true)));
        // Keeps the id of the single filter created at sign-up.
        String signUpFilter = waitFor(() -> GoogleServers.filters(email).size() == 1
                ? GoogleServers.filters(email).get(0).getString("id") : null);
        // the home screen watches the SIJU label and renews the filters (one for chats, two for confirmations)
        Robolectric.buildActivity(SubscriptionActivity.class).setup();
        // Waits for a history id and three filters, with the sign-up filter's id gone, so the
        // filters were replaced rather than added to.
        waitFor(() -> AppSettings.getInstance(signUp).getLastHistoryId() != null && GoogleServers.filters(email).size() == 3
                && GoogleServers.filters(email).stream().noneMatch(f -> signUpFilter.equals(f.optString("id"))) ? true : null);
        // Drains work queued during set-up, so later counts of JobHost.work see only new pushes.
        JobHost.run(MessagesJobIntentService.class);
        return signUp;
    }

    /** From the welcome screen: "accept and continue", the phone typed, "next": the Google sign-in page is asked for. */
    private static SignUpActivity signInPageOpened(String phone) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The accept button may appear only after a delay, so waitFor polls for it.
        View accept = waitFor(() -> splash.findViewById(R.id.btn_register));
        accept.performClick();
        Intent next = started(splash, SignUpActivity.class);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        ((com.hbb20.CountryCodePicker) signUp.findViewById(R.id.input_code_phone)).setCountryForPhoneCode(1);
        ((EditText) signUp.findViewById(R.id.input_phone)).setText(phone);
        signUp.findViewById(R.id.btn_ok).performClick();
        return signUp;
    }

    /** The next start of that activity (the intents started before it are left aside). */
    private static Intent started(Activity activity, Class<? extends Activity> next) throws Exception {
        return waitFor(() -> {
            // Each getNextStartedActivity call consumes one recorded intent, so the non-matching
            // ones are dropped.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && next.getName().equals(intent.getComponent().getClassName()) ? intent : null;
        });
    }

    /** The sign-in page the app asked to open (the activities started before it are left aside). */
    private static Intent signInPage(Activity activity) throws Exception {
        return waitFor(() -> {
            // Same for starts-for-result; the ACTION_VIEW intent is the sign-in page opened in the
            // browser.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next != null && Intent.ACTION_VIEW.equals(next.intent.getAction()) ? next.intent : null;
        });
    }

    /** The browser's part: open the sign-in page, follow the account's allow (or deny) link, return the redirect. */
    private static Uri browse(Uri signInPage, String account, boolean allow) throws Exception {
        String html = read((HttpURLConnection) new URL(signInPage.toString()).openConnection());
        // Matches the href with authuser set to the account with "@" encoded as "%40" and allow=1
        // or 0. Pattern.quote keeps the dots literal, for example in "ana.perez%40gmail.com".
        Matcher link = Pattern.compile("href=\"([^\"]*authuser=" + Pattern.quote(account.replace("@", "%40"))
                + "&amp;allow=" + (allow ? 1 : 0) + ")\"").matcher(html);
        // The HTML is the failure message, so a missing link shows the page.
        assertTrue(html, link.find());
        // The matched path is prefixed with the accounts host, and its "&amp;" is unescaped.
        HttpURLConnection choice = (HttpURLConnection) new URL("https://accounts.google.com"
                + link.group(1).replace("&amp;", "&")).openConnection();
        // The 302 is not followed: its Location is the app's redirect, which is returned to the
        // activity rather than fetched.
        choice.setInstanceFollowRedirects(false);
        assertEquals(302, choice.getResponseCode());
        return Uri.parse(choice.getHeaderField("Location"));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Reads the whole response as UTF-8; try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
