/*
 * Robolectric tests that drive ChatActivity against local mail servers on which the assistant is
 * one more account beside ANA. setUp gives ANA and ASSISTANT server accounts, empties the servers,
 * makes the active network report internet and logs ANA in. The helpers open a chat and run the
 * main looper, mail a reply from the assistant over SMTP, read what reached an address, tap rows
 * of dialogs and sheets, and rebuild a chat as after process death. The tests also use
 * ChatTest.receive and ChatTest.runStartedServices to move mail between the app and the servers.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.receive;
import static com.elvotra.siju.ChatTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.content.AiOptionsSheet;
import com.elvotra.siju.content.Language;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.MailServers;

/** The chat's message options and the assistant's tools, with the assistant as another account on the mail servers. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /**
     * BETO gets no server account in setUp, so he only shows up as a chat peer whose rows are
     * saved directly. ASSISTANT has one so that assistantSends can deliver mail to ANA.
     */
    private static final String ANA = "ana@nauta.cu";
    private static final String BETO = "beto@nauta.cu";
    private static final String ASSISTANT = "assistant@chat.example";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The accounts are set before purge, so the servers start each test knowing both accounts.
        MailServers.setUser(ANA, "ana-pass");
        MailServers.setUser(ASSISTANT, "assistant-pass");
        MailServers.purge();
        // The active network is given the internet capability, so code that checks connectivity
        // through ConnectivityManager finds a connection.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // The credentials are written before loadFromPreferences on the next line, because that
        // call reads them back into AppSettings.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", ANA)
                .putString("passwordKey", "ana-pass").commit();
        AppSettings.loadFromPreferences(app, SijuApplication.getInstance().getPreferences());
        AppSettings.getInstance(app).setInternet(app, false);
    }

    /**
     * The false flag opens a one-to-one chat with the address. The room test passes true together
     * with a room id instead.
     */
    private ActivityController<ChatActivity> openChat(String email) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(app, email, false, "", null, "")).setup();
        // Running the looper here lets the chat's posted work fill the list before any test reads
        // its rows.
        idle();
        return chat;
    }

    private static void idle() {
        // Moves the paused main looper's clock one second ahead and runs every task that falls
        // due, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The assistant answers the device by mail, as any chat peer does. */
    private static void assistantSends(String subject, String body) throws Exception {
        // The mail goes straight to the test SMTP server on the loopback address through Jakarta
        // Mail, not through the app's own sending code.
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", "25");
        jakarta.mail.internet.MimeMessage mail = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(props));
        mail.setFrom(new jakarta.mail.internet.InternetAddress(ASSISTANT));
        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, ANA);
        mail.setSubject(subject);
        // The marker is Auth.buildMessageId(ANA, ASSISTANT): the SHA-256 hex of the recipient,
        // then the sender. Auth.isContact accepts it for to = ANA and from = ASSISTANT, and
        // swapping the two addresses gives a different digest.
        mail.setHeader("In-Reply-To", com.elvotra.siju.Auth.Auth.buildMessageId(ANA, ASSISTANT));
        mail.setText(body, "utf-8");
        jakarta.mail.Transport.send(mail);
    }

    /**
     * Joins the contents of every message the servers received for the address, so a test can look
     * for a fragment with contains.
     */
    private static String mailsTo(String email) throws Exception {
        StringBuilder all = new StringBuilder();
        for (jakarta.mail.internet.MimeMessage mail : MailServers.start().getReceivedMessagesForDomain(email)) {
            all.append(mail.getContent());
        }
        return all.toString();
    }

    private static String textAt(RecyclerView list, int position) {
        // Non-breaking spaces in the row's text become plain spaces and the ends are trimmed
        // before the text is compared with plain strings.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtMessage))
                .getText().toString().replace('\u00a0', ' ').trim();
    }

    /** Taps the row of the open options dialog that shows the label. */
    private static void tapOption(String label) {
        // Searches the newest dialog's view tree for a TextView whose text equals the label, then
        // climbs to the first ancestor with a click listener. The label text itself is usually not
        // the clickable view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = findText(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, row);
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        idle();
    }

    /**
     * Depth-first search in child order. It returns the first exact match, or null when no
     * TextView shows the text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The view of the assistant's sheet now shown. */
    private static View sheet(ChatActivity chat) {
        // The sheet is taken as the last fragment added, and the assertion fails if that fragment
        // is not an AiOptionsSheet.
        List<Fragment> fragments = chat.getSupportFragmentManager().getFragments();
        Fragment last = fragments.get(fragments.size() - 1);
        assertTrue(last instanceof AiOptionsSheet);
        return last.getView();
    }

    /** Opens the assistant's tools from its chat and picks one. */
    private static View openTool(ChatActivity chat, int item) {
        // The @ button opens the assistant's sheet, and the menu item picks a tool. The sheet's
        // view is looked up again after the looper runs, because the tool changes what it shows.
        chat.findViewById(R.id.btn_chat_arroba).performClick();
        idle();
        NavigationView menu = sheet(chat).findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(item, 0);
        idle();
        return sheet(chat);
    }

    /**
     * The system ends the app's process behind the chat and later rebuilds the chat and its sheets
     * from their saved state: what the classes kept in static fields is gone.
     */
    static ActivityController<ChatActivity> restoredAfterProcessDeath(ActivityController<ChatActivity> chat,
            Class<?>... classes) throws Exception {
        // Follows the system's order: pause, stop, save the state into a bundle, then destroy.
        android.os.Bundle state = new android.os.Bundle();
        chat.pause().stop().saveInstanceState(state).destroy();
        // Clears every static non-final field of the given classes. Boolean fields get false
        // because a primitive cannot hold null; every other field is set to null.
        for (Class<?> type : classes)
            for (java.lang.reflect.Field field : type.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
        // The chat is rebuilt with its old intent and the saved bundle, so fragments come back
        // from saved state alone.
        ActivityController<ChatActivity> restored = Robolectric.buildActivity(ChatActivity.class, chat.get().getIntent()).setup(state);
        idle();
        return restored;
    }

    @Test
    public void aMessageDeletedFromItsOptionsLeavesTheChat() {
        // A single saved row from BETO, so after the delete both the table and the list must be
        // empty for him.
        new ChatMessage(0L, false, "Borra esto", BETO, 3, 1, System.currentTimeMillis(), "",
                "1797000000000-1111", 0, 0, 0L, false).save();
        ChatActivity chat = openChat(BETO).get();
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // A long press on the row opens its options dialog, which tapOption then searches.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        tapOption(chat.getString(R.string.delete));

        assertEquals(0, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{BETO}));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTranslationAskedOfTheAssistantReplacesTheTextWhenItsReplyArrives() throws Exception {
        // The translator tool sends its request to the assistant as mail and keeps ANA's own row
        // with the pending status until an answer arrives.
        ChatActivity chat = openChat(ASSISTANT).get();
        View translator = openTool(chat, R.id.nav_traductor);
        ((EditText) translator.findViewById(R.id.textToTranslate)).setText("buenos días");
        translator.findViewById(R.id.sendBtn).performClick();
        idle();
        runStartedServices();

        ChatMessage request = ChatMessage.find(ChatMessage.class, "email = ? AND isMe = 1", ASSISTANT).get(0);
        assertEquals(Language.pendingStatus, request.messageT);
        // The request mail holds the row's idUnique in brackets followed by the tool's text. The
        // reply must carry the same bracketed id.
        assertTrue(mailsTo(ASSISTANT).contains("[" + request.idUnique + "] -->--Traductor: español - inglés: buenos días--"));

        // The reply repeats the bracketed idUnique, so the received answer replaces the pending
        // row's text instead of adding a row. The count of one checks exactly that.
        assistantSends("Re: " + Language.translateTitle, "[" + request.idUnique + "] -->--good morning--\n");
        receive(AppSettings.getInstance(app));
        idle();
        assertEquals("good morning", ChatMessage.findById(ChatMessage.class, request.getId()).messageT);
        assertEquals(1, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{ASSISTANT}));
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        assertEquals("good morning", textAt(list, 0));
    }

    @Test
    public void aLinkOfTheWebDirectoryOpensInTheViewer() {
        ChatActivity chat = openChat(ASSISTANT).get();
        View directory = openTool(chat, R.id.nav_directory);
        RecyclerView links = directory.findViewById(R.id.websContainer);
        // Measuring and laying out the list makes it create view holders; otherwise
        // findViewHolderForAdapterPosition returns null.
        links.measure(0, 0);
        links.layout(0, 0, 1000, 2000);
        links.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        idle();

        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.ecured.cu", opened.getDataString());
        // After the link opens, no fragment is visible any more, so the directory sheet has
        // closed.
        assertFalse(chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.isVisible()));
    }

    @Test
    public void theAssistantsToolsStillWorkAfterTheScreenTurnsAndAfterTheAppIsRestored() throws Exception {
        ActivityController<ChatActivity> chat = openChat(ASSISTANT);
        chat.get().findViewById(R.id.btn_chat_arroba).performClick();
        idle();
        // Recreating the activity is the screen turn. The sheet opened before it must still be
        // found and still answer its menu.
        chat.recreate();
        idle();
        NavigationView menu = sheet(chat.get()).findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.nav_tiempo, 0);
        idle();
        // Clearing AiOptionsSheet's statics checks that the weather tool rebuilds from saved state
        // alone.
        chat = restoredAfterProcessDeath(chat, AiOptionsSheet.class);
        RecyclerView provinces = sheet(chat.get()).findViewById(R.id.options_list);
        provinces.measure(0, 0);
        provinces.layout(0, 0, 2000, 1000);
        provinces.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        idle();

        String asked = textAt(chat.get().findViewById(R.id.rv_messages), 0);
        // Tapping the first province asks the assistant, and the asked row's text has this prefix
        // and this suffix.
        assertTrue(asked, asked.startsWith("Tiempo: ") && asked.endsWith(", Cuba"));
    }

    @Test
    public void aNewNautaAccountFindsWhatIsNewInTheAssistantsChat() throws Exception {
        // The intro is started with the first-time action, and each of its four slides is passed
        // with its next button.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).setAction(MainActivity.actionFirstTime())).setup().get();
        for (int slide = 0; slide < 4; slide++) {
            // The tag follows the pattern FragmentPagerAdapter gives its pages: the container id,
            // then the page position.
            intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + slide)
                    .getView().findViewById(R.id.btn_next).performClick();
            idle();
        }
        // The assistant's welcome rows are written off the main thread. The loop polls up to 200
        // times, 50 ms apart, which is about ten seconds, until twelve rows exist.
        for (int i = 0; i < 200 && ChatMessage.count(ChatMessage.class, "email = ?", new String[]{ASSISTANT}) < 12; i++) {
            Thread.sleep(50);
            idle();
        }

        RecyclerView list = openChat(ASSISTANT).get().findViewById(R.id.rv_messages);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Hola, has instalado la versión 5.9 de SIJÚ", ((ChatAdapter) list.getAdapter()).getMessageAt(0).message);
        assertEquals("Aquí estaré por si algo necesitas", ((ChatAdapter) list.getAdapter()).getMessageAt(10).message);
    }

    @Test
    public void aRoomMembersAvatarOffersTheirProfile() throws Exception {
        // A room of ANA and BETO with one message from BETO. The chat is opened with the room id
        // and the true flag.
        ChatRoom room = new ChatRoom("Familia", new java.util.ArrayList<>(java.util.Arrays.asList(ANA, BETO)),
                "1797000000000-4321", BETO);
        room.save();
        new ChatMessage(app, false, "Hola a todos", BETO, 5, "", room.getId()).save();
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(app, String.valueOf(room.getId()), true, "", null, "")).setup();
        ChatActivity chat = screen.get();
        idle();
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // Tapping a member's avatar opens the options sheet. View profile must start
        // ContactDetailActivity with that member's User in the USER extra.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_avatar).performClick();
        idle();

        List<Fragment> fragments = chat.getSupportFragmentManager().getFragments();
        NavigationView options = fragments.get(fragments.size() - 1).getView().findViewById(R.id.navigation_view);
        options.getMenu().performIdentifierAction(R.id.view_profile, 0);
        idle();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BETO, ((User) profile.getParcelableExtra("USER")).email);

        // The app's process ends with the options open: the chat comes back without them.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_avatar).performClick();
        idle();
        screen = restoredAfterProcessDeath(screen, UserOptionsSheet.class);
        assertFalse(screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserOptionsSheet));
    }

    @Test
    public void theOwnPictureInTheHomeBarOffersANewPhoto() throws Exception {
        // In the home screen, the own avatar's take-picture option starts CameraActivity with the
        // profile-image action.
        SubscriptionActivity home = ChatListTest.openHome();
        home.findViewById(R.id.rl_profile_image).findViewById(R.id.image_avatar).performClick();
        idle();

        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        NavigationView options = fragments.get(fragments.size() - 1).getView().findViewById(R.id.navigation_view);
        options.getMenu().performIdentifierAction(R.id.take_picture, 0);
        idle();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(com.elvotra.siju.Camera.CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("com.elvotra.siju.actions.profile_image", camera.getAction());
    }
}
