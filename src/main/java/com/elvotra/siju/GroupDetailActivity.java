/*
 * Lets the user name a room built from the addresses passed in, then sends the room information
 * through MessagingController and waits for the result. A non-cancelable dialog covers the wait.
 * On success the activity returns RESULT_OK with the room id; on failure it stays open with a
 * toast, so the user can try again.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * The group (room) screen: creates a room from the picked addresses (action create_group, extra
 * "EMAILS"). The user names the group; the room is saved and its members get the group admin mail
 * (event 2352); the room id comes back as "ROOMID".
 */
public class GroupDetailActivity extends AppCompatActivity {

    /** Told when saving a change of the room failed. */
    public interface SaveErrorListener {
        void onSaveFailed();
    }

    private ArrayList<String> emails;
    private EditText nameInput;
    private MaterialDialog progressDialog;

    /**
     * The failure callback may arrive off the main thread, so dialog and toast are posted to the
     * UI thread; the null check covers a failure before the dialog exists.
     */
    private final SaveErrorListener saveErrorListener = () -> runOnUiThread(() -> {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, "El grupo no se ha podido guardar, verifique su conexión", Toast.LENGTH_LONG).show();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for inflated views to use
        // it.
        setTheme(AppSettings.getInstance(this).getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        setTitle(R.string.new_room);
        emails = getIntent().getStringArrayListExtra("EMAILS");
        if (!"com.elvotra.siju.actions.create_group".equals(getIntent().getAction()) || emails == null) {
            // A wrong action or a missing list ends the screen with the default cancelled result;
            // the return keeps the views from being looked up.
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);
        ((TextView) findViewById(R.id.description)).setText(TextUtils.join("\n", emails));
        findViewById(R.id.btn_ok).setOnClickListener(v -> createGroup());
    }

    /** Saves the room and sends the creation mail to its members; the room id is returned once it is sent. */
    private void createGroup() {
        String name = nameInput.getText().toString().trim();
        // After trimming, a name of only spaces counts as empty.
        if (name.isEmpty()) {
            nameInput.setError("Debes escribir algo");
            return;
        }
        AppSettings settings = AppSettings.getInstance(this);
        // The room id comes from the current time and the user's own address, which is also passed
        // as the last constructor argument.
        ChatRoom room = new ChatRoom(name, emails,
                MainActivity.generateRandomId(System.currentTimeMillis(), settings.getEmail()), settings.getEmail());
        // progress(true, 5) makes the dialog indeterminate, and cancelable(false) keeps it up
        // until the send reports back.
        progressDialog = new MaterialDialog.Builder(this)
                .content(getText(R.string.please_wait_save_room))
                .progress(true, 5)
                .cancelable(false)
                .show();
        MessagingController.getInstance(this, settings).sendGroupInfoRoom(settings, room, 2352, settings.getEmail(), true,
                new EmptyMailListener() {
                    @Override
                    public void onMessageSent(AppSettings accountSettings, String folder, String uid) {
                        // Result and finish run on the UI thread; the caller reads the new room's
                        // id under "ROOMID".
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            Intent result = new Intent();
                            result.putExtra("ROOMID", room.getId());
                            setResult(RESULT_OK, result);
                            finish();
                        });
                    }

                    @Override
                    public void onMessageFailed(AppSettings accountSettings, String folder, String uid, Throwable e) {
                        // The dialog is dismissed in the listener, and the activity stays open
                        // with no result set.
                        saveErrorListener.onSaveFailed();
                    }
                });
    }
}
