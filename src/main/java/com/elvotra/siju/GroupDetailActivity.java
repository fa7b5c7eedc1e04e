package com.elvotra.siju;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The group (room) screen: creates a room from the picked addresses (action create_group, extra
 * "EMAILS") and returns its id as "ROOMID".
 */
public class GroupDetailActivity extends AppCompatActivity {

    /** Told when saving a change of the room failed. */
    public interface SaveErrorListener {
        void onSaveFailed();
    }
}
