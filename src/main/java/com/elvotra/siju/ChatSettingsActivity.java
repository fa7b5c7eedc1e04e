/*
 * Shows the conversation settings screen: the activity hosts a messages preference fragment, which
 * can open a nested fragment for chat appearance. Both fragments pass every switch change, and
 * each switch's stored value at startup, to the shared static updatePreferenceValue. That method
 * updates the summary, copies the value into AppSettings when it differs, and for some keys
 * broadcasts the MainActivity.actionPCH() action. The text size is chosen in a number-picker
 * dialog whose positive button saves the size, refreshes the picker preference and sends the same
 * broadcast.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;

public class ChatSettingsActivity extends MainActivity {


    /**
     * Applies a new value to the preference summary and to AppSettings, choosing a branch by
     * preference type and then by key. It returns true on every path, and both listeners ignore
     * the result, so it never vetoes a change. A null value does nothing. Types or keys not
     * handled below fall through to showing the raw string as the summary.
     */
    private static boolean updatePreferenceValue(Activity activity, Preference preference, Object value) {
        if (value != null) {
            String stringValue = value.toString();
            if (preference instanceof RingtonePreference) {
                // An empty ringtone value skips the lookup and falls through to an empty summary
                // at the end of the method.
                if (TextUtils.isEmpty(stringValue)) {
                    stringValue = "";
                } else {


                    try {
                        // The summary becomes the ringtone title; a URI that resolves to no
                        // ringtone clears the summary and leaves the stored sound as it was.
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));
                        if (ringtone == null) {
                            preference.setSummary(null);
                        } else {
                            String title = ringtone.getTitle(preference.getContext());
                            preference.setSummary(title);

                            // Only the two sound keys are persisted, and only when the URI string
                            // differs from the stored one.
                            if (preference.getKey().equals("sonidoChatsKey")) {
                                if (!stringValue.equals(AppSettings.getInstance(activity).getChatSound())) {
                                    AppSettings.getInstance(activity).setChatSound(stringValue);
                                }

                            } else if (preference.getKey().equals("sonidoMailKey")) {
                                if (!stringValue.equals(AppSettings.getInstance(activity).getMailSound())) {
                                    AppSettings.getInstance(activity).setMailSound(stringValue);
                                }
                            }
                        }

                    } catch (SecurityException exception) {

                        // Raised when the ringtone cannot be read with the app's permissions; the
                        // summary and stored sound stay as they were.
                        Toast.makeText(activity, "Error. Tono en almacenamiento de usuario. Selecciona un tono diferente.", Toast.LENGTH_LONG).show();

                    } catch (Exception e) {

                        Toast.makeText(activity, "Error desconocido. Selecciona un tono diferente.", Toast.LENGTH_SHORT).show();

                    }

                    // Returns here even after a failure, so the raw URI never becomes the summary.
                    return true;

                }


            } else if (preference instanceof ListPreference) {
                // For list preferences, figure out the label of the selected value
                ListPreference listPreference = (ListPreference) preference;
                // Shows the entry label rather than the stored value, e.g. a value found at index
                // 1 shows entries[1]. An unknown value gives index -1 and leaves the summary
                // untouched.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    CharSequence[] labels = listPreference.getEntries();
                    preference.setSummary(labels[prefIndex]);
                    return true;
                } else return true;
            } else if (preference instanceof SwitchPreference) {
                // For switch preferences, store the new value when it differs from the saved one
                switch (preference.getKey()) {
                    case "showFavoritesKey": {
                        if (activity != null) {
                            // The value is compared as text with the stored flag: a stored false
                            // gives "false", which differs from "true", so the flag is saved as
                            // true. Nothing is sent when they match, so the startup call from
                            // initSwitch changes nothing when both stores agree.
                            if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).getShowFavorites()))) {
                                Intent intent = new Intent();

                                // The broadcast goes out before the flag is saved; the
                                // mini-picture case repeats the same order.
                                intent.setAction(MainActivity.actionPCH());
                                activity.sendBroadcast(intent);
                                AppSettings.getInstance(activity).setShowFavorites(activity, stringValue.equals("true"));
                            }

                        }
                    }
                    return true;
                    case "showMiniPictureKey": {
                        if (activity != null) {
                            if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isShowMiniPicture()))) {
                                Intent intent = new Intent();

                                intent.setAction(MainActivity.actionPCH());
                                activity.sendBroadcast(intent);
                                AppSettings.getInstance(activity).setShowMiniPicture(activity, stringValue.equals("true"));
                            }

                        }
                    }return true;
                    case "useEmojiSystemKey": {
                        if (activity != null) {
                            Log.d("useEmojiSystemKey", AppSettings.getInstance(activity).getUseEmojiSystem()+" "+stringValue);
                            // Unlike the other two switches, this one saves without sending a
                            // broadcast.
                            if (!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).getUseEmojiSystem()))) {
                                AppSettings.getInstance(activity).setUseEmojiSystem(activity, stringValue.equals("true"));

                            }

                        }
                    }return true;
                    // Any other switch keeps its current summary.
                    default: {

                        return true;
                    }
                }

            } else {
                switch (preference.getKey()) {
                    case "sizeTextPreferenceKey": {
                        Log.d("sizeTextPreferenceKey", "sizeTextPreferenceKey " + stringValue);
                        // Only the key selects this cast, so the preference with this key must be
                        // a PickerNumberSizePreference.
                        PickerNumberSizePreference pickerNumberSizePreference = (PickerNumberSizePreference) preference;
                        try {
                            // Non-numeric text throws here and is only logged; nothing is saved
                            // and the summary stays.
                            int size = Integer.valueOf(stringValue);
                            // A different size is broadcast, saved and pushed to the picker
                            // preference; an equal size changes nothing.
                            if (size != AppSettings.getInstance(activity).getSizeText()) {
                                Log.d("sizeTextPreferenceKey", "changed " + stringValue);
                                Intent intent = new Intent();

                                intent.setAction(MainActivity.actionPCH());
                                activity.sendBroadcast(intent);

                                AppSettings.getInstance(activity).setSizeText(activity, size);
                                pickerNumberSizePreference.setSizeValue(size);

                            }
                            return true;
                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                            return true;
                        }
                    }
                    default:
                        break;
                }

            }
            // Reached by the empty-ringtone case and by any non-list, non-switch preference whose
            // key is not handled above.
            preference.setSummary(stringValue);
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // setStatusBarColor exists only from API 21, so older versions keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.softBlack : ThemeColors.white);
        }
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);

        appBarLayout.setExpanded(false);
        appBarLayout.setVerticalScrollBarEnabled(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.Conversations));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

       // The toolbar's up arrow behaves like the back button.
       toolbar.setNavigationOnClickListener(this::onExitClicked);

        // The messages fragment fills R.id.setting; the nested chats fragment later replaces it in
        // the same container.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new MessagesPreferencesFragment())
                .commit();

    }

    private void onExitClicked(View v) {
        onBackPressed();
    }

    /**
     * Top-level settings: two switches kept in sync through updatePreferenceValue and one entry
     * that opens ChatsPreferencesFragment.
     */
    public static class MessagesPreferencesFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.messages_settings);

            PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_key");

            Preference chatsPreferencePreference = findPreference("chatsPreferencesKey");

            Preference showFavoritesPreference = findPreference("showFavoritesKey");
            Preference showMiniPicturePreference = findPreference("showMiniPictureKey");


            // Must run after addPreferencesFromResource, since the preferences are looked up from
            // the inflated XML.
            initSwitch(showFavoritesPreference);
            initSwitch(showMiniPicturePreference);

            chatsPreferencePreference.setOnPreferenceClickListener(this::openChatsSettings);

        }

        /**
         * The swap is added to the back stack, so back returns to the messages screen instead of
         * closing the activity.
         */
        private boolean openChatsSettings(Preference preference) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.setting, new ChatsPreferencesFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }

        /**
         * Registers this fragment as the change listener, then replays the stored value through
         * onPreferenceChange so the summary and AppSettings match SharedPreferences when the
         * screen opens. A key never saved reads as true.
         */
        private void initSwitch(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true));

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Returning true lets the framework persist every new value, whatever the helper did.
            updatePreferenceValue(getActivity(), preference, o);
            return true;
        }

    }

    /**
     * Nested screen for chat appearance: the system-emoji switch and the message text size.
     */
    public static class ChatsPreferencesFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.chats_settings);

            PickerNumberSizePreference numberSizePreference = (PickerNumberSizePreference) findPreference("sizeTextPreferenceKey");
            Preference useEmojiSystem = findPreference("useEmojiSystemKey");

            initSwitch(useEmojiSystem);

            // The picker shows the size stored in AppSettings, not a value read from
            // SharedPreferences.
            numberSizePreference.setSizeValue(AppSettings.getInstance(getActivity()).getSizeText());
            numberSizePreference.setOnPreferenceClickListener(this::showSizeDialog);

        }

        private void initSwitch(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true));

        }

        /**
         * Positive-button handler of the size dialog. It saves the picked size first, so the value
         * is kept even if the fragment has been detached by then; in that case it stops before
         * touching the preference or broadcasting. A dialog without a custom view does nothing.
         */
        private void onSizePicked(MaterialDialog dialog, DialogAction which) {

            View view = dialog.getCustomView();

            if (view != null) {
                CustomNumberPicker customPicker = view.findViewById(R.id.numberPicker);
                final int newValue = customPicker.getValue();
                Log.d("sizeTextMessages ", "sizeTextMessagesPreference change " + newValue);

                AppSettings.getInstance(getActivity()).setSizeText(getActivity(), newValue);
                if(getActivity()==null){
                    return;
                }
                // Unlike the sizeTextPreferenceKey branch of updatePreferenceValue, this path does
                // not compare with the stored size, so choosing the same size again still
                // broadcasts.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Preference sizeTextMessagesPreference = findPreference("sizeTextPreferenceKey");
                        PickerNumberSizePreference pickerNumberSizePreference = (PickerNumberSizePreference) sizeTextMessagesPreference;
                        pickerNumberSizePreference.setSizeValue(newValue);
                        Log.d("sdfsdf", "sizeTextMessagesPreference " + newValue);
                    }
                });

                Intent intent = new Intent();

                intent.setAction(MainActivity.actionPCH());
                getActivity().sendBroadcast(intent);
            }

        }

        /**
         * Configures the picker before showing the dialog: range 15 to 25, starting at the stored
         * size, e.g. a stored 18 opens with 18 selected. Returning true marks the click as
         * handled.
         */
        private boolean showSizeDialog(Preference preference) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.SizeOfText)
                    .customView(R.layout.custom_view, false)
                    .positiveText(R.string.OK)
                    .onPositive((dialog2, which) -> {
                        onSizePicked(dialog2, which);

                    })
                    .build();
            View view = dialog.getCustomView();

            if (view != null) {

                CustomNumberPicker customPicker = view.findViewById(R.id.numberPicker);
                customPicker.setMaxValue(25);
                customPicker.setDividerColor(ThemeColors.accent);
                customPicker.setMinValue(15);
                customPicker.setValue(AppSettings.getInstance(getActivity()).getSizeText());

            }
            dialog.show();
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            updatePreferenceValue(getActivity(), preference, o);
            return true;
        }


    }
}
