/*
 * Forwards the shared text to ContactPickerActivity with the start_chat action, and closes at
 * once, so it never shows a screen of its own.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Receives a text with no recipient (Intent.EXTRA_TEXT) and lets the user pick the contact to send
 * it to: the contact picker opens the chat with the text.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent carries no EXTRA_TEXT, and it is passed on unchanged.
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        Intent pick = new Intent(this, ContactPickerActivity.class);
        pick.setAction("com.elvotra.siju.actions.start_chat");
        pick.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(pick);
        finish();
    }
}
