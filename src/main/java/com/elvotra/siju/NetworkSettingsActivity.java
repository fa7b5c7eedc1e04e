/*
 * Shows network settings: the activity sets up the status bar, collapsed app bar and toolbar like
 * the other settings screens, then fills R.id.setting with a fragment that inflates
 * network_settings from XML.
 */
package com.elvotra.siju;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class NetworkSettingsActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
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

       // The toolbar's up arrow acts as the back button.
       toolbar.setNavigationOnClickListener(this::onExitClicked);

        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new NetworkSettingsFragment())
                .commit();

    }

    private void onExitClicked(View v) {
        onBackPressed();
    }

    public static class NetworkSettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.network_settings);

        }

        /**
         * Returning false tells the framework to discard the new value instead of saving it, so
         * every change routed here is rejected.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {

            return false;
        }

    }
}
