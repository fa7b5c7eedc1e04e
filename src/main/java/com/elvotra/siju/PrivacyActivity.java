/*
 * Builds the privacy settings screen. The activity loads PrivacyFragment, which binds five privacy
 * switches and opens BlackListActivity from the block-list entry. Both startup binding and later
 * toggles go through applyPreferenceChange. For each known switch key, that method compares the
 * new "true"/"false" value with the matching AppSettings value. When they differ, it sends a
 * broadcast with BaseActivity.actionPCH() and then stores the new value in AppSettings.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class PrivacyActivity extends MainActivity {

    /**
     * Bound to the toolbar's up arrow, so the arrow behaves like the system back key.
     */
    private void onExitClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Status bar colour, API 21 and later only. It is white for the light theme and softBlack
        // for the dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(!AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.white : ThemeColors.softBlack);
        }

        AppBarLayout abl = findViewById(R.id.app_bar);
        abl.setExpanded(false);
        abl.setVerticalScrollBarEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Privacidad");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(this::onExitClicked);

        // replace swaps out any fragment already in R.id.setting, so recreation does not stack
        // duplicates.
        getFragmentManager().beginTransaction().replace(R.id.setting, new PrivacyFragment()).commit();

    }

    public static class PrivacyFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Static, so it is given the activity rather than reading the fragment. A null value does
         * nothing. The result is always true, so the preference keeps the new value.
         */
        private static boolean applyPreferenceChange(Activity activity, Preference preference, Object value) {
            if (value != null) {
                String stringValue = value.toString();
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 for an unknown value. In that case the summary
                    // is left as it was.
                    int index = listPreference.findIndexOfValue(stringValue);
                    if (index >= 0) {
                        preference.setSummary(listPreference.getEntries()[index]);

                    }
                } else if (preference instanceof SwitchPreference) {
                    // Each key is handled the same way: compare, broadcast if changed, then store.
                    // Example: the switch moves to "false" while isNotificationWhenUserOnline() is
                    // true. "false" differs from "true", so the broadcast is sent and the setting
                    // becomes false. A null activity skips all five keys.
                    if (preference.getKey().equals("notificationWhenUserOnlineKey") && activity != null)
                        if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isNotificationWhenUserOnline()))) {
                            Intent intent = new Intent();
                            // The broadcast is sent before the new value is stored in AppSettings.
                            intent.setAction(BaseActivity.actionPCH());
                            activity.sendBroadcast(intent);
                            AppSettings.getInstance(activity).setNotificationWhenUserOnline(activity, stringValue.equals("true"));
                        }
                    if (preference.getKey().equals("lastTimeViewKey") && activity != null)
                        if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isLastTimeView()))) {
                            Intent intent = new Intent();
                            intent.setAction(BaseActivity.actionPCH());
                            activity.sendBroadcast(intent);
                            AppSettings.getInstance(activity).setLastTimeView(activity, stringValue.equals("true"));
                        }

                    if (preference.getKey().equals("seenMessageKey") && activity != null)
                        if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isSeenMessage()))) {
                            Intent intent = new Intent();
                            intent.setAction(BaseActivity.actionPCH());
                            activity.sendBroadcast(intent);
                            AppSettings.getInstance(activity).setSeenMessage(activity, stringValue.equals("true"));
                        }
                    if (preference.getKey().equals("uploadPictureProfileKey") && activity != null)
                        if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isUploadPictureProfile()))) {
                            Intent intent = new Intent();
                            intent.setAction(BaseActivity.actionPCH());
                            activity.sendBroadcast(intent);
                            AppSettings.getInstance(activity).setUploadPictureProfile(activity, stringValue.equals("true"));
                        }

                    if (preference.getKey().equals("publicProfileKey") && activity != null)
                        if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).getPublicProfile()))) {
                            Intent intent = new Intent();
                            intent.setAction(BaseActivity.actionPCH());
                            activity.sendBroadcast(intent);
                            AppSettings.getInstance(activity).setPublicProfile(activity, stringValue.equals("true"));
                        }
                } else {
                    // Any other preference type shows its raw value as the summary.
                    preference.setSummary(stringValue);
                }
            }
            return true;
        }

        /**
         * A missing key counts as true. The stored value then goes through applyPreferenceChange,
         * so startup can itself send the broadcast when the stored switch and AppSettings
         * disagree.
         */
        private void bindBooleanPreference(Preference preference) {

            preference.setOnPreferenceChangeListener(this);
            boolean value = PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true);
            onPreferenceChange(preference, String.valueOf(value));
        }

        /**
         * Opens the block-list screen. Returning true marks the click as handled.
         */
        private boolean openBlackList(Preference preference) {
            startActivity(new Intent(getActivity(), BlackListActivity.class));
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up below must exist in this XML. Otherwise binding them throws on a
            // null preference.
            addPreferencesFromResource(R.xml.privacity_settings);

            Preference blackPreference = findPreference("blackListKey");
            Preference notificationUserOnline = findPreference("notificationWhenUserOnlineKey");
            Preference lastTimeview = findPreference("lastTimeViewKey");
            Preference seenMessage = findPreference("seenMessageKey");
            Preference uploadPictureProfile = findPreference("uploadPictureProfileKey");
            Preference publicProfile = findPreference("publicProfileKey");
            findPreference("protectMessagesKey");

            bindBooleanPreference(notificationUserOnline);
            bindBooleanPreference(lastTimeview);
            bindBooleanPreference(seenMessage);
            bindBooleanPreference(uploadPictureProfile);
            bindBooleanPreference(publicProfile);

            blackPreference.setOnPreferenceClickListener(this::openBlackList);

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Passes getActivity(), which may be null while the fragment is detached.
            // applyPreferenceChange then skips all AppSettings work.
            return applyPreferenceChange(getActivity(), preference, value);
        }

    }

}
