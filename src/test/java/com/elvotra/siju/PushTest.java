/*
 * Robolectric tests run the app against AppServers and check that pushes, receipts and presence
 * change stored rows, open screens and settings. signedIn starts the servers, saves the account
 * with optional boolean flags, loads AppSettings and connects. It returns only once the server
 * lists the email as online. fromOtherDevice and AppServers.push inject messages, sent stores an
 * outgoing row, and post seeds server state with JSON. Tests that need a contact list on the
 * server post it before signing in. Delivery is asynchronous, so each check is a waitFor over a
 * lambda that yields null until the expected state exists.
 */
package com.elvotra.siju;

import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppServers;

/** Push: what the servers send reaches ServiceController and changes the app; the device token; presence. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The contact every test talks to.
     */
    private static final String OTHER = "luis.gomez@gmail.com";

    /**
     * Set by signedIn, or directly in the presence test. It is null until one of them runs.
     */
    private Context context;

    /** The app with this account saved, online (its foreground presence call gives the servers its token). */
    private void signedIn(String email, String... flags) throws Exception {
        // The servers must be up before connect runs. The online wait below means the foreground
        // presence call has completed before the test sends anything.
        AppServers.start();
        context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = SijuApplication.getInstance().getPreferences().edit().putString("emailKey", email);
        // Each named flag is stored as true. For example, signedIn(email, "internetKey") sets
        // internetKey to true; flags not named are left as they were.
        for (String flag : flags) {
            prefs.putBoolean(flag, true);
        }
        prefs.commit();
        AppSettings.loadFromPreferences(context, SijuApplication.getInstance().getPreferences());
        AppSettings.getInstance(context).connect(context);
        // waitFor keeps waiting while the lambda yields null, so false is mapped to null here.
        waitFor(() -> AppServers.isOnline(email) ? true : null);
    }

    /** What another user's device sends upstream (FCM), addressed to the app's user. */
    private static void fromOtherDevice(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com");
        // data is read as key/value pairs. i advances by 2 while a full pair remains, so a
        // trailing odd key is dropped: ("type", "userState", "photo") adds only type = userState.
        for (int i = 0; i + 1 < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        FirebaseMessaging.getInstance().send(message.build());
    }

    private static ChatMessage sent(String unique) {
        // Builds and saves a message addressed to OTHER with the given unique id. A later receipt
        // naming that id then has a stored row to update.
        ChatMessage message = new ChatMessage(null, true, "hola", OTHER, 1, 1, System.currentTimeMillis(), "", unique,
                0, 0, 0L, false);
        message.save();
        return message;
    }

    @Test
    public void aNewMessageFromAnotherUserIsStoredInItsChat() throws Exception {
        signedIn("ana.perez@gmail.com");
        fromOtherDevice("type", "new_message", "userTo", "ana.perez@gmail.com", "userFrom", OTHER,
                "messageText", "Hola Ana", "messageUnique", "m-1", "messageType", "1", "userFromName", "Luis Gomez");
        ChatMessage stored = waitFor(() -> {
            // isMe = 0 restricts the match to a received copy, so a sent row with the same unique
            // id would not satisfy the wait.
            List<ChatMessage> found = ChatMessage.find(ChatMessage.class, "idUnique = ? AND isMe = 0", "m-1");
            return found.isEmpty() ? null : found.get(0);
        });
        assertEquals("Hola Ana", stored.message);
        assertEquals(OTHER, stored.email);
    }

    @Test
    public void theOpenChatShowsTheContactTypingAndThenLastSeen() throws Exception {
        signedIn("ana.perez@gmail.com");
        // saveUser gives the chat toolbar a name, checked as its title before any presence
        // arrives.
        new User(context, "Luis Gomez", "", OTHER).saveUser(context);
        Toolbar bar = ChatTest.openChat(OTHER).get().findViewById(R.id.toolbar);
        assertEquals("Luis Gomez", String.valueOf(bar.getTitle()));
        // the other user's app asks the server to tell the user it is typing
        ServiceController.sendNotificationToClient(context, "sendTyping", "ana.perez@gmail.com", "typing", OTHER);
        waitFor(() -> "escribiendo…".equals(String.valueOf(bar.getSubtitle())) ? true : null);
        fromOtherDevice("type", "userState", "userTo", "ana.perez@gmail.com", "userFrom", OTHER,
                "timeDate", "1700000000000", "photo", "");
        waitFor(() -> ChatMessage.formatTime(1700000000000L).equals(String.valueOf(bar.getSubtitle())) ? true : null);
    }

    @Test
    public void aDeliveryReceiptMarksTheSentMessageReceived() throws Exception {
        signedIn("ana.perez@gmail.com");
        ChatMessage message = sent("u-3");
        // The receipt names the message by its unique id u-3. The row is re-read from storage on
        // each poll rather than taken from the local object.
        ServiceController.sendNotificationToClient(context, "recivedMessage", "ana.perez@gmail.com", "u-3", OTHER);
        waitFor(() -> ChatMessage.findById(ChatMessage.class, message.getId()).state
                == MainActivity.ConstMessageStatusRECIBED() ? true : null);
    }

    @Test
    public void aSeenReceiptMarksTheSentMessageSeenInTheOpenChat() throws Exception {
        // seenMessageKey is stored as true for this account before the seen receipt arrives.
        signedIn("ana.perez@gmail.com", "seenMessageKey");
        sent("u-2");
        RecyclerView list = ChatTest.openChat(OTHER).get().findViewById(R.id.rv_messages);
        fromOtherDevice("type", "seenMessage", "userTo", "ana.perez@gmail.com", "userFrom", OTHER,
                "messageUnique", "u-2", "timeDate", "1700000000000");
        // the open chat turns the single check into the seen double check
        waitFor(() -> shadowOf(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(
                R.id.confirm_send)).getDrawable()).getCreatedFromResId() == R.drawable.ic_siju_icon_chat_palomitadoble_100px
                ? true : null);
    }

    @Test
    public void anotherUsersStateUpdatesItsLastSeenTime() throws Exception {
        signedIn("ana.perez@gmail.com");
        new User(context, "Luis Gomez", "", OTHER).save();
        fromOtherDevice("type", "userState", "userTo", "ana.perez@gmail.com", "userFrom", OTHER,
                "timeDate", "1700000000000", "photo", "");
        // The stored last-seen value must equal the pushed timeDate exactly, parsed as a long.
        waitFor(() -> User.find(User.class, "email = ?", OTHER).get(0).getLastSeen() == 1700000000000L ? true : null);
    }

    @Test
    public void aContactsNewProfilePictureBecomesItsAvatar() throws Exception {
        AppServers.start();
        // The user's contact list, naming OTHER, is placed on the server before sign-in, so the
        // server already links the two when OTHER uploads a picture.
        post("https://sync.example:3000/uUC", "{\"username\":\"ana.perez@gmail.com\",\"token\":\"t\",\"contact\":[{\"username\":\""
                + OTHER + "\"}]}");
        signedIn("ana.perez@gmail.com");
        new User(context, "Luis Gomez", "", OTHER).save();

        // the other user's app uploads a new picture
        Bitmap picture = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // A 160x160 single-colour bitmap, compressed to JPEG at quality 90, becomes the upload
        // body.
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpURLConnection upload = (HttpURLConnection) new URL(
                "https://app-server.example:8081/Clientes.svc/uploadProfilePicture").openConnection();
        upload.setDoOutput(true);
        // The username and token headers identify the uploader as OTHER's device, not this user.
        upload.setRequestProperty("username", OTHER);
        upload.setRequestProperty("token", "luis-device");
        upload.setRequestProperty("Content-Type", "image/jpeg");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(jpeg.toByteArray());
        }
        assertEquals(200, upload.getResponseCode());

        // Waits until the contact has an avatar path and the file exists on disk.
        User contact = waitFor(() -> {
            User user = User.find(User.class, "email = ?", OTHER).get(0);
            return user.avatar != null && new File(user.avatar).exists() ? user : null;
        });
        assertTrue(contact.getPictureProfilePath().endsWith(".jpg"));
        // The stored file is 80 px wide against the 160 px uploaded, so the picture is scaled on
        // its way to becoming the avatar.
        assertEquals(80, BitmapFactory.decodeFile(contact.avatar).getWidth());
    }

    @Test
    public void aForcedNewVersionDeactivatesTheAppAndLaterPushesAreDropped() throws Exception {
        signedIn("ana.perez@gmail.com");
        // push must report success for the forced update, and desactivateKey must then become
        // true.
        assertTrue(AppServers.push("ana.perez@gmail.com", "type", "newVersion", "force", "true"));
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        waitFor(() -> prefs.getBoolean("desactivateKey", false) ? true : null);

        // Absence of an effect can't be awaited. After a fixed 300 ms and a looper drain, codeKey
        // must still be missing, so this push was dropped.
        AppServers.push("ana.perez@gmail.com", "type", "codeRegister", "value", "778899");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("codeKey"));
    }

    @Test
    public void aRegistrationCodePushIsSaved() throws Exception {
        signedIn("ana.perez@gmail.com");
        AppServers.push("ana.perez@gmail.com", "type", "codeRegister", "value", "445566");
        // The wait ends once any codeKey is stored; the assertion then checks that it is the
        // pushed value.
        waitFor(() -> SijuApplication.getInstance().getPreferences().getString("codeKey", null));
        assertEquals("445566", SijuApplication.getInstance().getPreferences().getString("codeKey", null));
    }

    @Test
    public void anInvitationPushIsKept() throws Exception {
        signedIn("ana.perez@gmail.com");
        AppServers.push("ana.perez@gmail.com", "type", "invita", "email", OTHER, "name", "Luis Gomez",
                "text", "Luis te invita a SIJU");
        // The invitation is stored under the inviter's email along with its text.
        EmailEntity invitation = waitFor(() -> {
            List<EmailEntity> found = EmailEntity.find(EmailEntity.class, "email = ?", OTHER);
            return found.isEmpty() ? null : found.get(0);
        });
        assertEquals("Luis te invita a SIJU", invitation.getMessage());
    }

    @Test
    public void aNautaAccountRegistersWithThePushedCodeAndBecomesABusinessAccount() throws Exception {
        signedIn("pepe@nauta.cu", "internetKey");
        // Registration depends on the code the server pushes back. The test ends only once
        // AppSettings marks the account as a business account.
        ServiceController.startRegistration(context);
        waitFor(() -> AppSettings.getInstance(context).getBusinessAccount() ? true : null);
    }

    @Test
    public void aNautaDeviceTokenIsConfirmedWithThePushedCodeAndANewTokenReplacesIt() throws Exception {
        signedIn("pepe@nauta.cu", "internetKey");
        ServiceController.updateNautaToken(context);
        // The stored token must match Firebase's current token.
        waitFor(() -> storedToken().equals(FirebaseInstanceId.getInstance().getToken()) ? true : null);

        // Firebase gives the device a new token: the app has the server swap it for the old one, then keeps it
        FirebaseInstanceId.getInstance().deleteInstanceId();
        waitFor(() -> storedToken().equals(FirebaseInstanceId.getInstance().getToken()) ? true : null);
    }

    /**
     * The empty default keeps the comparison off null before any token is saved.
     */
    private static String storedToken() {
        return SijuApplication.getInstance().getPreferences().getString(PrefKeys.getKeyToken(), "");
    }

    @Test
    public void inTheForegroundTheAppIsOnlineWithItsContactsLastSeenAndInTheBackgroundOffline() throws Exception {
        AppServers.start();
        context = RuntimeEnvironment.getApplication();
        // the other user was online earlier, and the user's contact list is on the server
        post("https://presence.example:3000/c", "{\"username\":\"" + OTHER + "\",\"token\":\"luis-device\"}");
        // Two presence calls made on OTHER's behalf set up the earlier online session described
        // above.
        post("https://presence.example:3000/d", "{\"username\":\"" + OTHER + "\",\"token\":\"luis-device\"}");
        post("https://sync.example:3000/uUC", "{\"username\":\"sara@gmail.com\",\"token\":\"t\",\"contact\":[{\"username\":\""
                + OTHER + "\"}]}");
        new User(context, "Luis Gomez", "", OTHER).save();
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "sara@gmail.com").commit();
        // as when the process starts with the account saved
        AppSettings.loadFromPreferences(context, SijuApplication.getInstance().getPreferences());

        // Launching the splash screen brings the app to the foreground. The user must come online,
        // and OTHER's last seen must arrive as a positive time.
        ActivityController<SplashActivity> app = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> AppServers.isOnline("sara@gmail.com") ? true : null);
        waitFor(() -> User.find(User.class, "email = ?", OTHER).get(0).getLastSeen() > 0 ? true : null);

        // Pausing and stopping the only activity puts the app in the background. The wait is
        // inverted, so it ends once isOnline turns false.
        app.pause().stop();
        waitFor(() -> AppServers.isOnline("sara@gmail.com") ? null : true);
    }

    /**
     * Sends JSON as a UTF-8 body. Any non-200 response fails the calling test at once.
     */
    static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
