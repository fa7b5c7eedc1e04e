/*
 * Shows the network settings screen, titled "Red", hosting RedSettingsFragment in the same way as
 * the mail settings screen. The fragment copies the internet switch into AppSettings and
 * broadcasts the BaseActivity.actionPCH action whenever the value differs. The data entry opens
 * DataSettingsActivity. The sijuLiteKey entry toggles a flag kept through AppSettings under
 * activateSijuLiteKey: turning it on needs confirmation in a dialog, turning it off happens at
 * once, and the summary is refreshed after each change.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;

public class RedSettingsActivity extends MainActivity {
    /**
     * The toolbar's navigation arrow acts the same as the back button.
     */
    private void onExitClicked(View view)
    {
        onBackPressed();
    }

    /**
     * The fragment is its own change listener, so the internet switch is copied into
     * AppSettings whenever it changes.
     */
    public static class RedSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.red_settings);

            Preference internetPreference = findPreference("internetKey");
            Preference dataPreference = (Preference)findPreference("dataKey");
            // The handler returns true, which marks the click as handled.
            dataPreference.setOnPreferenceClickListener(preference -> onDataKeyClick(preference));
            // Binding runs the change handler once with the stored value, so AppSettings is
            // brought in line as soon as the screen opens.
            bindSwitchPreference(internetPreference);

            Preference sijuLitePreference = findPreference("sijuLiteKey");
            // Shows the stored flag as soon as the screen opens.
            refreshSijuLiteSummary();
            sijuLitePreference.setOnPreferenceClickListener(preference -> onSijuLiteKeyClick(preference));
        }

        private boolean  onSijuLiteKeyClick(Preference preference) {


            // A flag that was never saved reads as false, so the first tap offers to turn it on.
            boolean lite = AppSettings.readBoolean(getActivity(), "activateSijuLiteKey",false);

            if(!lite) {

                // Only turning the mode on asks for confirmation. ACTIVAR saves true, and cancel
                // closes the dialog and leaves the flag false.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.Confirmation).
                        content("Activa esta opción si quieres disminuir al mínimo el consumo de tus datos. Ten en cuenta que no se transmitirán notificaciones de tipo 'está escribiendo' ni se enviarán confirmaciones independientes")
                        .positiveText("ACTIVAR")
                        .negativeText(R.string.CANCEL)
                        .onPositive((dialog, which) -> confirmSijuLiteKey(dialog, which))
                        .onNegative((dialog, which) -> dismissDialog(dialog, which))
                        .show();
            }else{
                // The summary has to be refreshed by hand because this flag is stored through
                // AppSettings, not through the preference itself.
                AppSettings.saveBoolean(getActivity(), "activateSijuLiteKey",false);
                refreshSijuLiteSummary();
            }

            return true;

        }

        /**
         * Reads the flag again instead of taking it as a parameter, so it always shows what
         * AppSettings holds.
         */
        void refreshSijuLiteSummary() {

            boolean lite = AppSettings.readBoolean(getActivity(), "activateSijuLiteKey",false);
            Preference pref = findPreference("sijuLiteKey");


            pref.setSummary((lite ?
                    getText(R.string.active)
                    : getText(R.string.no_active)).toString()
            );


        }


        private void confirmSijuLiteKey(MaterialDialog dialog, DialogAction which) {

            // Saved before the refresh, so the summary reads the new value.
            AppSettings.saveBoolean(getActivity(), "activateSijuLiteKey",true);
            this.refreshSijuLiteSummary();
            dialog.dismiss();

        }

        /**
         * Cancelling only closes the dialog and changes no setting.
         */
        private static void dismissDialog(MaterialDialog dialog, DialogAction which) {


            dialog.dismiss();
        }

        private boolean onDataKeyClick(Preference preference) {

            // Opening the data settings screen is the whole job of this entry. Returning true
            // marks the click as handled.
            Intent intent = new Intent(getActivity(), DataSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        private void bindSwitchPreference(Preference preference){

            preference.setOnPreferenceChangeListener(this);

            // A switch that was never saved counts as true. For example, with nothing stored and
            // AppSettings.isInternet false, "true" and "false" differ, so binding broadcasts and
            // sets internet to true.
            boolean preferenceString = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true);

            onPreferenceChange(preference, preferenceString);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A switch sends a Boolean, which becomes "true" or "false". That string is compared
            // with String.valueOf of the current AppSettings value.
            String stringValue = value.toString();
            if(preference instanceof SwitchPreference){
                if(preference.getKey().equals("internetKey")){
                    // getActivity() is null while the fragment is detached. The change is still
                    // accepted but is not copied to AppSettings.
                    if (getActivity() != null) {

                        Log.d("pref", "new value "+stringValue+" exist value "+AppSettings.getInstance(getActivity()).isInternet());
                        // Broadcasting and saving happen only when the value really changed, so
                        // binding an unchanged value sends nothing.
                        if(!stringValue.equals(String.valueOf(AppSettings.getInstance(getActivity()).isInternet()))){
                            Intent intent2= new Intent();
                            intent2.setAction(BaseActivity.actionPCH());
                            getActivity().sendBroadcast(intent2);

                            // Any string other than "true" is stored as false.
                            AppSettings.getInstance(getActivity()).setInternet(getActivity(), stringValue.equals("true")?Boolean.TRUE:Boolean.FALSE);
                        }
                    }

                }
            }


            // Always accepts, so the preference itself stores the new value even when it is not
            // copied.
            return true;


        }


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
        toolbar.setTitle("Red");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view ->onExitClicked(view));

        // Uses the platform fragment manager because PreferenceFragment is a framework fragment.
        // replace keeps a single fragment in the container.
        getFragmentManager().beginTransaction().replace(R.id.setting, new RedSettingsFragment()).commit();


    }
}
