/*
 * Builds the notification settings screen, whose layout depends on the Android version. The
 * activity loads NotificationsFragment into the shared settings layout. On Android O and later,
 * the per-preference sound, vibration, light and error entries are removed. The "new" entries
 * there open the system settings page for a notification channel. On older releases those channel
 * entries are removed, and the remaining entries get change listeners. onPreferenceChange only
 * acts on ringtone preferences. It shows the tone's title and copies the chosen URI into
 * AppSettings for the chat and mail sound keys.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class NotificationsActivity extends MainActivity {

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

        // A status bar colour can only be set from API 21. It is white for the light theme and
        // softBlack for the dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(!AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.white : ThemeColors.softBlack);
        }


        AppBarLayout abl = findViewById(R.id.app_bar);
        abl.setExpanded(false);
        abl.setVerticalScrollBarEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.notifications_title));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(this::onExitClicked);

        // replace swaps out any fragment already in R.id.setting, so recreation does not stack
        // duplicates.
        getFragmentManager().beginTransaction().replace(R.id.setting, new NotificationsFragment()).commit();
    }


    public static class NotificationsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Registers the listener, then runs the stored string through onPreferenceChange. For a
         * ringtone preference this fills the summary with the tone title. A missing key yields "",
         * which clears the summary.
         */
        private void bindStringPreference(Preference preference) {

            preference.setOnPreferenceChangeListener(this);
            String value = PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), "");
            onPreferenceChange(preference, value);
        }

        /**
         * A missing key counts as true. The value is passed as "true" or "false", which
         * onPreferenceChange ignores for non-ringtone preferences, so the visible effect is just
         * the registered listener.
         */
        private void bindBooleanPreference(Preference preference) {

            preference.setOnPreferenceChangeListener(this);
            boolean value = PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true);
            onPreferenceChange(preference, String.valueOf(value));
        }


        /**
         * Opens the system notification settings page for this app's "01_new_siju_chats" channel.
         * Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS is an API 26 action, and this handler is
         * attached only on O and later. Returning true marks the click as handled.
         */
        private boolean openNewChatChannel(Preference preference) {
            Log.d("notificationPreference", "onClick " + getContext().getPackageName());
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "01_new_siju_chats");
            startActivity(intent);
            return true;
        }

        /**
         * Same as openNewChatChannel, for the "01_new_siju_emails" channel.
         */
        private boolean openNewEmailChannel(Preference preference) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "01_new_siju_emails");
            startActivity(intent);
            return true;
        }

        /**
         * Same as openNewChatChannel, for the "01_online_user" channel.
         */
        private boolean openOnlineUserChannel(Preference preference) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "01_online_user");
            startActivity(intent);
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this XML. Otherwise the lookup returns null
            // and the following category or listener calls throw.
            addPreferencesFromResource(R.xml.notifications_settings);

            PreferenceCategory messagesPreferenceCategory = (PreferenceCategory) findPreference("messages_category_key");
            PreferenceCategory emailsPreferenceCategory = (PreferenceCategory) findPreference("emails_category_key");
            PreferenceCategory othersPreferenceCategory = (PreferenceCategory) findPreference("others_category_key");

            Preference notificationsChatsNew = findPreference("notificationChatsNewKey");
            Preference notificationsChats = findPreference("notificationChatsKey");
            Preference soundChats = findPreference("sonidoChatsKey");
            Preference vibrateChats = findPreference("vibrateChatsKey");
            Preference lightChats = findPreference("lightChatsKey");
            Preference notificationSoundChats = findPreference("notificationsSoundChatsKey");
            Preference errorChats = findPreference("notificationErrorChatsKey");
            Preference errorSoundChats = findPreference("soundErrorChatsKey");

            Preference notificationsMailNew = findPreference("notificationMailNewKey");
            Preference notificationsMail = findPreference("notificationMailKey");
            Preference soundMail = findPreference("sonidoMailKey");
            Preference vibrateMail = findPreference("vibrateMailKey");
            Preference lightMail = findPreference("lightMailKey");
            Preference errorNotificationsMail = findPreference("notificationErrorEmailKey");
            Preference soundErrorMail = findPreference("soundErrorEmailKey");

            Preference notificationsInLineNew = findPreference("notificationInLineNewKey");

            Preference showNetworkErrors = findPreference("showNetworkErrorsKey");

            // The network-errors switch is bound on every Android version, before the
            // version-specific changes.
            bindBooleanPreference(showNetworkErrors);



            // From Android O on, sound, vibration and light are configured per notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                messagesPreferenceCategory.setTitle("Notificaciones de Mensajes");

                // On O and later, only the channel shortcut stays in the messages category. Every
                // entry that channels now control is removed.
                notificationsChatsNew.setOnPreferenceClickListener(this::openNewChatChannel);

                messagesPreferenceCategory.removePreference(soundChats);
                messagesPreferenceCategory.removePreference(vibrateChats);
                messagesPreferenceCategory.removePreference(lightChats);
                messagesPreferenceCategory.removePreference(errorChats);
                messagesPreferenceCategory.removePreference(errorSoundChats);
                messagesPreferenceCategory.removePreference(notificationsChats);

            } else {
                messagesPreferenceCategory.setTitle("Notificaciones de Mensajes");

                // Before O, the app's own entries stay. Ringtone entries get string binding so
                // their summaries show the tone title, and switches get boolean binding. The
                // channel shortcut is removed because the action it fires does not exist there.
                bindStringPreference(errorSoundChats);
                bindBooleanPreference(vibrateChats);
                bindStringPreference(soundChats);
                bindBooleanPreference(notificationSoundChats);
                messagesPreferenceCategory.removePreference(notificationsChatsNew);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                emailsPreferenceCategory.setTitle("Notificaciones de Correos");

                // Same split for email: on O and later, only the channel shortcut remains.
                emailsPreferenceCategory.removePreference(soundErrorMail);
                emailsPreferenceCategory.removePreference(soundMail);
                emailsPreferenceCategory.removePreference(notificationsMail);
                emailsPreferenceCategory.removePreference(lightMail);
                emailsPreferenceCategory.removePreference(errorNotificationsMail);
                emailsPreferenceCategory.removePreference(vibrateMail);
                notificationsMailNew.setOnPreferenceClickListener(this::openNewEmailChannel);

            } else {
                emailsPreferenceCategory.setTitle("Notificaciones de Correos");

                // Before O, only the two mail ringtone entries are bound. The other mail switches
                // stay in the list with no listener from this fragment.
                bindStringPreference(soundErrorMail);
                bindStringPreference(soundMail);
                emailsPreferenceCategory.removePreference(notificationsMailNew);
            }

            // The online-user channel entry exists only on O and later. Older releases drop it
            // from the "others" category.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                othersPreferenceCategory.removePreference(notificationsInLineNew);
            } else {
                notificationsInLineNew.setOnPreferenceClickListener(this::openOnlineUserChannel);
            }
        }


        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof RingtonePreference) {
                // An empty value means no tone was chosen. The summary is blanked, and the empty
                // string is still copied into AppSettings for the chat and mail keys.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary("");
                    if (preference.getKey().equals("sonidoChatsKey")) {
                        AppSettings.getInstance(getActivity()).setChatSound(stringValue);
                    } else if (preference.getKey().equals("sonidoMailKey")) {
                        AppSettings.getInstance(getActivity()).setMailSound(stringValue);
                    }

                } else {
                    try {
                        // getRingtone may return null for a URI it cannot resolve. The summary is
                        // then cleared and AppSettings is left as it was.
                        Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                        if (ringtone == null) {
                            preference.setSummary(null);
                        } else {
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                            if (preference.getKey().equals("sonidoChatsKey")) {
                                // AppSettings is written only when the URI differs from what it
                                // already holds. Re-binding the same tone on startup does not
                                // rewrite it.
                                if (!stringValue.equals(AppSettings.getInstance(getActivity()).getChatSound())) {
                                    AppSettings.getInstance(getActivity()).setChatSound(stringValue);
                                }
                            } else if (preference.getKey().equals("sonidoMailKey"))
                                if (!stringValue.equals(AppSettings.getInstance(getActivity()).getMailSound())) {
                                    AppSettings.getInstance(getActivity()).setMailSound(stringValue);
                                }

                        }
                    } catch (SecurityException securityException) {
                        // A SecurityException while resolving the tone shows a long toast asking
                        // for a different tone. Any other exception shows a short one. In both
                        // cases the summary and AppSettings are left unchanged.
                        Toast.makeText(getActivity(),
                                "Error. Tono en almacenamiento de usuario. Selecciona un tono diferente.",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                "Error desconocido. Selecciona un tono diferente.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }
    }
}
