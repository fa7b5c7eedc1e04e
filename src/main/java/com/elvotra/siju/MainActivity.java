/*
 * Base activity for screens such as ContactDetailActivity. onCreate applies the saved language and
 * the light or dark theme before any layout, or shows a force-update screen instead. It also
 * registers a receiver that keeps the connection state in a static flag, and onResume refreshes
 * the permission flags. Static helpers build the SQL that finds incoming messages still owing a
 * receipt or seen notice and outgoing messages still to send. Other helpers save messages and fold
 * a send result back into stored messages.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {


    /**
     * Loaded in onCreate except on the force-update path, so it stays null if only that screen has
     * been shown.
     */
    public static TypedArray letterTileColors;


    /**
     * Copied from AppSettings in every onCreate, so getDarkTheme reflects the theme of the most
     * recently created activity.
     */
    private static boolean darkTheme = false;
    public static boolean syncPending = false;
    public static boolean offlineMode = false;
    public static boolean notifyPending = false;
    /**
     * Written only by connectionReceiver.
     */
    private static boolean connected;
    public static boolean profileLoaded = false;


    public static native String miu8 ();

    public static native String mpa5 ();

    public static native String actionHelp ();

    public static native String actionFirstTime ();

    public static native String nameKey ();

    public static native String emailKey ();

    public static native String actionEdit ();

    public static native String  S_state ();

    public static native String  IB ();

    public static native String E_contentutf ();

    public static native String J_username ();

    public static native String J_value ();

    public static native String UrlServices(String S);

    public static native String actionDI();

    public static native String actionPCH ();


    public static native int ConstMessageStatusRECIBED();

    static {
        // The native methods above can be called only after this load.
        System.loadLibrary("native-lib");
    }


    /*********************************************
     * PERMISSIONS                              *
     ********************************************/
    public boolean hasContactsPermission = false;
    /**
     * checkPermissions only ever sets these flags to true; a new activity instance starts them at
     * false.
     */
    public boolean hasStoragePermission = false;
    public boolean hasCameraPermission = false;
    public boolean hasAudioPermission = false;

    private static final String logTag = "MainActivity";

    public static boolean getDarkTheme()
    {
        return darkTheme;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the default Calligraphy font configured in SijuApplication
        // applies to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            hasAudioPermission = true;
        }

    }

    public boolean getHasContactsPermission() {
        return hasContactsPermission;
    }

    public boolean getHasStoragePermission() {
        return hasStoragePermission;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate theme " + darkTheme);
        // Locale and theme are applied before any view exists, because setTheme has to run before
        // setContentView. Subclasses call super.onCreate first and inherit this setup.
        ChatUtils.setLocale(this, PrefKeys.PrefReader.readString(this, PrefKeys.getLanguageKey()));
        setTheme(AppSettings.getInstance(this).isDarkTheme() ? R.style.AppThemeBlack : R.style.AppThemeLight);
        darkTheme = AppSettings.getInstance(this).isDarkTheme();

        // A forced update replaces the screen with the exit-only update layout and skips the tile
        // colors and status bar.
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.elvotra.siju.actions.update_force")) {
            showUpdateScreen(StartMode.UPDATE_FORCE);
        } else {
            letterTileColors = this.getResources()
                    .obtainTypedArray(R.array.letter_tile_colors);
            int darkColor = R.color.windowBackground;
            int whiteColor = android.R.color.white;

            if (!AppSettings.getInstance(this).isDarkTheme()) {
                ChatUtils.setStatusBarColor(this, this.getResources().getColor(whiteColor));
            } else {
                ChatUtils.setStatusBarColor(this, this.getResources().getColor(darkColor));
            }
        }

        // Registered on the application context and removed in onDestroy; each activity instance
        // registers its own receiver object.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.actions.notifyConection");
        this.getApplicationContext().registerReceiver(connectionReceiver, filter);

    }

    private void showUpdateScreen(StartMode mode) {
        if (mode == StartMode.UPDATE_FORCE) {
            // super.setContentView is called directly, so any override in a subclass is bypassed.
            super.setContentView(R.layout.intro_slide);
            ImageView icon = findViewById(R.id.image);
            icon.setImageResource(R.drawable.ic_cloud_download_white_24dp);
            TextView desc = findViewById(R.id.txt_subtitle);
            desc.setEnabled(false);
            TextView title = findViewById(R.id.txt_text);
            title.setText(R.string.new_version_force_info);

            Button next = findViewById(R.id.btn_next);
            next.setText(R.string.EXIT);
            next.setOnClickListener(this::onExitClicked);
        }
    }

    private void onExitClicked(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        this.getApplicationContext().unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    private void setConnected(boolean connected) {
        MainActivity.connected = connected;
    }



    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A CONNECTION_STATE of 0, or a missing extra, means disconnected; any other value
            // means connected.
            if (intent.getAction().equals("com.elvotra.siju.actions.notifyConection")) {
                int notify = intent.getIntExtra(IntentKeys.ExtraKeys.CONNECTION_STATE, 0);
                setConnected(notify == 0 ? false : true);
            }
        }
    };

    /** Extra that carries the ChatMessage of a new_message / sendMessage broadcast. */
    public static String getMessageExtraKey() {
        return IntentKeys.ExtraKeys.MESSAGE;
    }

    public static String buildEmailPendingQuery(String email) {
        // Quotes are doubled so the email cannot break out of the SQL literal
        String q2 = "Select * FROM messages WHERE email = '" + String.valueOf(email).replace("'", "''") +
                "' AND roomID=0 AND ((state = 3 AND sendReceive = 0) OR (" +
                "state = 5 AND sendSeen = 0)) AND " +
                "sendIntents < 1 AND isMe = 0";

        return q2;
    }



    /**
     * Uses the same pending conditions across all contacts, leaving out four service addresses;
     * GROUP BY email returns one row per contact.
     */
    public static String buildGroupedEmailQuery() {
        String q2 = "Select * FROM messages WHERE (EMAIL != 'soporte@app.example' AND EMAIL != 'invitatuamigo@app.example'  AND " +
                " EMAIL != 'asistente@app.example' " +
                "AND EMAIL != 'postrequestonline@mail.example' AND roomID=0  AND isMe = 0 AND " +
                "((state = 3 AND sendReceive = 0) " +
                "OR (state = 5 AND sendSeen = 0)) AND " +
                "sendIntents < 1 ) GROUP BY email";
        return q2;
    }


    /**
     * Selects one contact's outgoing direct messages in state 1 or 2, of type 1, 5 or 17, with
     * fewer than three send attempts. updateSendMessages raises sendIntents on each attempt, so a
     * message drops out after its third.
     */
    public static String buildEmailSendQuery(String email) {
        // Quotes are doubled so the email cannot break out of the SQL literal
        String q2 = "Select * FROM messages WHERE (" +
                "email = '"+ String.valueOf(email).replace("'", "''") +
                "' AND roomID=0) AND (sendIntents " +
                "< 3 AND (state= " +
                "1 OR state =" +
                "2) AND ( " +
                "type = 1" +
                " OR type = 5" +
                " OR type = 17))";

        return q2;
    }

    public static enum StartMode {
        UPDATE_FORCE, ERROR
    }

    /**
     * A null message returns 0 without touching storage. Otherwise the save assigns the id that is
     * returned, and ChatActivity.messagesChanged is raised before ContactSyncer updates the
     * contact.
     */
    public static long saveMessage(Context context, ChatMessage message) {
        if (message == null) {
            return 0;
        }

        message.save();
        ChatActivity.messagesChanged = true;

        ContactSyncer syncer = new ContactSyncer();
        syncer.sync(context, message);
        return message.getId();
    }

    /**
     * Same send conditions as buildEmailSendQuery, but for one room. roomId is concatenated as it
     * is, so null produces roomID = null, which matches no row in SQL.
     */
    public static String buildRoomMessagesQuery(Long roomId) {
        String q = "Select * FROM messages WHERE roomID = " + roomId +
                " AND (sendIntents < 3 AND (state= " +
                "1 OR state =" +
                "2) AND ( " +
                "type = 1" +
                " OR type = 5" +
                " OR type = 17))";

        return q;
    }

    /**
     * Builds the room id, a dash and a number from 1000 to 9999, such as 12-4821; two calls can
     * produce the same id.
     */
    public static String generateRandomId(Long roomId, String email) {
        Random r = new Random();
        int random = r.nextInt(9000) + 1000;
        return roomId + "-" + random;
    }

    /**
     * Deterministic for the same text: the absolute hash is taken modulo 9999, so identical
     * messages in one room get the same id, such as 3-417.
     */
    public static String buildHashedId(Long roomId, String message) {
        final int max = 9999;
        int Hashvalue = Math.abs(message.hashCode()) % max;
        return roomId + "-" + Hashvalue;
    }

    /**
     * Compares the supplied code with the stored protection code exactly; a null code never
     * matches.
     */
    public static boolean isMessageCodeValid(Context context, String code) {
        String cn = PrefKeys.PrefReader.readString(context, PrefKeys.getKeyMessageCodeProtect());
        return cn.equals(code);
    }


    /**
     * Reloads each message by id, so a row deleted in the meantime is skipped. Every attempt
     * increments sendIntents. The state changes only when it differs from the response code and is
     * still 0, 1 or 2; then the server messageID is stored and update_message is broadcast. A
     * later state such as 5 is never overwritten.
     */
    public static void updateSendMessages(Context context, List<ChatMessage> messages, MessageSendService.SendResult response) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = ChatMessage.findById(ChatMessage.class, messages.get(i).getId());
            if (message != null) {
                Log.d(logTag, "UpdateSendMessages " + message.message + " messageID " + String.valueOf(response.getMessage()));
                message.sendIntents++;
                message.save();
                ChatActivity.messagesChanged = true;
                if (message.state != response.getCode()) {
                    if (message.state == 2 || message.state == 1
                            || message.state == 0) {
                        message.state = response.getCode();
                        message.messageID = response.getMessage();
                        message.save();
                        Intent i2 = new Intent();
                        i2.setAction("com.elvotra.siju.actions.update_message");
                        i2.putExtra(IntentKeys.ExtraKeys.MESSAGE, message);
                        context.sendBroadcast(i2);
                    }
                }
            }
        }
    }

    /**
     * Returns the first room whose codeUnique equals code, or null when none matches.
     */
    public static ChatRoom findAccessCode(String code) {
        List<ChatRoom> rooms = ChatRoom.find(ChatRoom.class, "codeUnique=?", code);
        if (rooms != null) {
            if (rooms.size() > 0) {
                return rooms.get(0);
            }
        }
        return null;
    }
}
