/*
 * Shows the mail settings screen. The activity colors the status bar, sets up a collapsed toolbar
 * with a back arrow and places EmailSettingsFragment in its settings container. The fragment loads
 * mail_settings, binds two list preferences and two switches, and sends every change through
 * onPreferenceChange to updatePreferenceSummary. That method shows a list's chosen entry label, a
 * ringtone's title, or any other preference's raw value as the summary. For the two known switches
 * it broadcasts the BaseActivity.actionPCH action and writes the new value into AppSettings when
 * it differs.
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
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class EmailSettingsActivity extends MainActivity {

    /**
     * Keeps each preference's summary showing its current value. The email switches are also
     * copied into AppSettings.
     */
    public static class EmailSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.mail_settings);

            bindStringPreference(findPreference("account_autodownload_size"));
            bindStringPreference(findPreference("delete_policy"));

            // Switches that were never saved show the value AppSettings uses.
            bindBooleanPreference(findPreference("activateEmailKey"));
            bindBooleanPreference(findPreference("activatePreviewEmailListKey"));
        }

        /**
         * Reads the stored string, "" when none was saved, and runs the change handler once so the
         * summary is filled as soon as the screen opens.
         */
        private void bindStringPreference(Preference preference){

            preference.setOnPreferenceChangeListener(this);

            String preferenceString = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), "");

            onPreferenceChange(preference, preferenceString);
        }


        private void bindBooleanPreference(Preference preference) {

            preference.setOnPreferenceChangeListener(this);

            // A switch never saved shows what AppSettings uses: the e-mail switch its account's
            // default, the others true.
            boolean preferenceBoolean = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), !preference.getKey().equals("activateEmailKey") || AppSettings.getInstance(getActivity()).isActivateEmail());
            ((SwitchPreference) preference).setChecked(preferenceBoolean);

            // The Boolean is boxed and reaches the handler as "true" or "false" through toString.
            onPreferenceChange(preference, preferenceBoolean);
        }


        /**
         * Always returns true, so the framework saves every new value. The result of
         * updatePreferenceSummary is ignored.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            updatePreferenceSummary(getActivity(), preference, value);

            return true;
        }




        /**
         * Takes the activity as a parameter because it is static. The activity is null while the
         * fragment is detached, and then switch changes are not copied. A null value changes
         * nothing.
         */
        private static boolean updatePreferenceSummary(Activity activity, Preference preference, Object value) {

            if (value != null) {

                String stringValue = value.toString();

                if (preference instanceof ListPreference) {

                    ListPreference listPreference = (ListPreference) preference;

                    int prefIndex = listPreference.findIndexOfValue(stringValue);
                    // A value that matches no entry leaves the summary as it was. For example, ""
                    // from a list that was never saved gives index -1.
                    if (prefIndex < 0)
                        return true;

                    preference.setSummary(listPreference.getEntries()[prefIndex]);

                } else if (preference instanceof SwitchPreference){
                    // Each switch is copied and broadcast only when it differs from
                    // AppSettings, so binding with an unchanged value sends nothing.
                    if(preference.getKey().equals("activateEmailKey")){
                        if (activity != null) {
                            // Compares as strings. For example, a new value "false" while
                            // AppSettings holds true gives "false" against "true", so the
                            // broadcast is sent first and false is saved after it.
                            if(!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isActivateEmail()))){
                                Intent intent2= new Intent();
                                intent2.setAction(BaseActivity.actionPCH());
                                activity.sendBroadcast(intent2);


                                // Any string other than "true" is stored as false.
                                AppSettings.getInstance(activity).setActivateEmail(activity, stringValue.equals("true")?Boolean.TRUE:Boolean.FALSE);
                            }
                        }


                    }

                    if(preference.getKey().equals("activatePreviewEmailListKey")){
                        if (activity != null) {
                            if(!stringValue.equals(String.valueOf(AppSettings.getInstance(activity).isActivatePreviewEmailList()))){
                                Intent intent2= new Intent();
                                intent2.setAction(BaseActivity.actionPCH());
                                activity.sendBroadcast(intent2);
                                AppSettings.getInstance(activity).setActivatePreviewEmailList(activity, stringValue.equals("true"));
                            }
                        }


                    }

                } else if (preference instanceof RingtonePreference) {

                    // An empty value, which RingtonePreference stores for "Silent", blanks the
                    // summary.
                    if (TextUtils.isEmpty(stringValue)) {

                        preference.setSummary("");

                    } else {

                        try {

                            Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                            if (ringtone == null) {

                                // The URI could not be turned into a ringtone, so the summary is
                                // cleared.
                                preference.setSummary(null);

                            } else {

                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }

                        } catch (SecurityException e) {

                            // Reading the tone was refused. The user is asked in Spanish to pick
                            // another tone, and the summary keeps its old text.
                            Toast
                                    .makeText(
                                            activity,
                                            "Error. Tono en almacenamiento de usuario. Selecciona un tono diferente.",
                                            Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception e) {

                            Toast
                                    .makeText(
                                            activity,
                                            "Error desconocido. Selecciona un tono diferente.",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                } else {

                    // Any other preference type shows the raw value string.
                    preference.setSummary(stringValue);
                }
            }

            return true;
        }

    }

    /**
     * The toolbar's navigation arrow acts the same as the back button.
     */
    private void onExitClicked(View view)
    {
        onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor( AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.softBlack : ThemeColors.white);

        final AppBarLayout topToolbar = findViewById(R.id.app_bar);

        topToolbar.setExpanded(false);
        topToolbar.setVerticalScrollBarEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.Email_settings));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onExitClicked(view));

        // Uses the platform fragment manager because PreferenceFragment is a framework fragment,
        // not an androidx one. replace keeps a single fragment in the container when onCreate runs
        // again.
        getFragmentManager().beginTransaction().replace(R.id.setting, new EmailSettingsFragment()).commit();
    }

}
