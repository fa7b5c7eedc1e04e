/*
 * Hosts the settings menu fragment under a toolbar, and also provides the stored key names and two
 * static helpers for the default SharedPreferences. The key getters return fixed strings, so
 * changing one leaves the values already saved under the old name unreachable. PrefReader writes
 * with apply(), which returns before the disk write finishes. ProtectStoreHelper writes with
 * commit(), which blocks until the write is done.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

/**
 * The settings menu (the home screen's avatar opens it): one row per settings screen, from
 * R.xml.settings_menu. Also the names of the stored settings, and the reader/writer of the plain
 * (default) preferences.
 * E-mail, password, token and status live in the secure store of SijuApplication.getPreferences();
 * name, phone, avatar, language, session, protect code and do-not-disturb times live in the
 * default SharedPreferences, where AppSettings reads them.
 */
public class PrefKeys extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_settings layout must contain both R.id.toolbar and the R.id.setting
        // container that the fragment replaces below.
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Ajustes");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // The framework FragmentManager is needed here because PreferenceFragment is a framework
        // fragment, not a support one.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new SettingsMenuFragment())
                .commit();
    }

    /** Each row carries the intent of its screen, so a tap opens it. */
    public static class SettingsMenuFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_menu);
        }
    }

    public static String getKeyCloseSession() {
        // Like the other getters below, this returns the literal name that values are stored
        // under; it must stay the same across releases.
        return "closeSessionKey";
    }

    public static String getLanguageKey() {
        return "languageKey";
    }

    public static String getKeyMessageCodeProtect() {
        return "codeProtectMessagesKey";
    }

    public static String getKeyavatar() {
        return "avatarKey";
    }

    public static String emailKey() {
        return "emailKey";
    }

    public static String getKeyPassword() {
        return "passwordKey";
    }

    public static String getKeyPho() {
        return "phoneKey";
    }

    public static String getKeyStatus() {
        return "statusKey";
    }

    public static String getKeyToken() {
        return "tokenKey";
    }

    /** The display name is kept under the profile screen's name key. */
    public static String nameKey() {
        // Delegating here makes both classes use one key string for the display name.
        return MainActivity.nameKey();
    }

    /** Intent extra that tells whether the account is a Nauta account. */
    public static String isNauta() {
        return "ISNAUTA";
    }

    /**
     * Reads and writes the default SharedPreferences. Missing strings read as "", missing booleans
     * as false.
     */
    public static class PrefReader {

        private static SharedPreferences prefs(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        public static Boolean getBoolean(Context context, String key) {
            // The Boolean is boxed but never null, because a missing key falls back to false.
            return prefs(context).getBoolean(key, false);
        }

        public static String readString(Context context, String key) {
            // A missing key and a stored empty string read the same, so callers cannot tell them
            // apart.
            return prefs(context).getString(key, "");
        }

        public static String read(Context context, String key) {
            // Same as readString; write and putBoolean below are likewise thin aliases.
            return readString(context, key);
        }

        public static void saveString(Context context, String key, String value) {
            // apply() updates the in-memory values at once, so a read in this process right after
            // the call sees the new value, while the disk write happens in the background.
            prefs(context).edit().putString(key, value).apply();
        }

        public static void write(Context context, String key, String value) {
            saveString(context, key, value);
        }

        public static void saveBoolean(Context context, String key, boolean value) {
            prefs(context).edit().putBoolean(key, value).apply();
        }

        public static void putBoolean(Context context, String key, boolean value) {
            saveBoolean(context, key, value);
        }
    }

    /**
     * Stores a profile value where AppSettings reads it (the default SharedPreferences), at once,
     * so that a reader that starts right after sees it.
     */
    public static class ProtectStoreHelper {

        public static void saveProtected(Context context, String key, String value) {
            // commit() blocks the calling thread until the value is on disk and returns whether
            // that worked; that result is dropped here.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
    }
}
