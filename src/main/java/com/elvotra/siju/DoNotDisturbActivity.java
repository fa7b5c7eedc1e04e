/*
 * Builds a settings screen for a daily do-not-disturb window. The screen has two time entries,
 * start and end, whose values are kept under "startDisturbKey" and "endDisturbKey". The activity
 * loads DoNotDisturbFragment into the shared settings layout. The fragment fills in defaults and
 * shows each stored time as a 12-hour summary. Tapping an entry opens DisturbTimeDialog, which
 * loads the stored "H:m" string into a TimePicker. On save, the dialog writes the picked time back
 * as "H:m", updates that entry's summary in the same "hh:mm a" form and closes.
 */
package com.elvotra.siju;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DoNotDisturbActivity extends MainActivity {

    /**
     * Bound to the toolbar's up arrow, so the arrow goes through onBackPressed and acts like the
     * system back key.
     */
    private void onExitClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Window.setStatusBarColor exists only from API 21. The colour is white for the light
        // theme and softBlack for the dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(!AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.white : ThemeColors.softBlack);
        }


        AppBarLayout abl = findViewById(R.id.app_bar);
        // The app bar starts collapsed, so the settings list sits right under the toolbar.
        abl.setExpanded(false);
        abl.setVerticalScrollBarEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.mode_not_disturbe));
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so it is checked before the up arrow is enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(this::onExitClicked);

        // replace, rather than add, swaps out any fragment already in R.id.setting, so a recreated
        // activity does not stack a second copy.
        getFragmentManager().beginTransaction().replace(R.id.setting, new DoNotDisturbFragment()).commit();
    }

    public static class DoNotDisturbFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {


        /**
         * Registers this fragment as the change listener, then runs the current stored value
         * through onPreferenceChange so the summary is filled before any edit. A missing key
         * yields "", which fails to parse and leaves the summary unchanged.
         */
        private void bindPreferenceChange(Preference preference) {

            preference.setOnPreferenceChangeListener(this);
            String value = PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), "");
            onPreferenceChange(preference, value);
        }

        /**
         * Opens the end-time dialog with the stored end value. The tapped preference is passed so
         * the dialog can update its summary on save. Returning true marks the click as handled.
         */
        private boolean onEndTimeClicked(Preference preference, Preference preferenceEvent) {
            String timeEnd = PrefKeys.PrefReader.readString(getActivity(), "endDisturbKey");

            DisturbTimeDialog.createEndDialog(getActivity(), timeEnd, preference);
            return true;
        }

        /**
         * Start-time counterpart of onEndTimeClicked, reading and later writing "startDisturbKey".
         */
        private boolean onStartTimeClicked(Preference preference, Preference preferenceEvent) {
            String timeStart = PrefKeys.PrefReader.readString(getActivity(), "startDisturbKey");

            DisturbTimeDialog.createStartDialog(getActivity(), timeStart, preference);
            return true;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must define "startDisturbKey" and "endDisturbKey". Otherwise findPreference
            // returns null and the listener calls below throw.
            addPreferencesFromResource(R.xml.profile_aeroplane);
            Preference startDisturbTime = findPreference("startDisturbKey");
            Preference endDisturbTime = findPreference("endDisturbKey");

            String timeStart = PrefKeys.PrefReader.readString(getActivity(), "startDisturbKey");
            String timeEnd = PrefKeys.PrefReader.readString(getActivity(), "endDisturbKey");

            // Default quiet period when nothing has been stored yet
            if (timeStart == null || timeStart.isEmpty())
                PrefKeys.PrefReader.saveString(getActivity(), "startDisturbKey", "0:1");
            // Values are stored without zero padding, but "6:0" still parses under "HH:mm" as
            // 06:00 because the colon separates the two fields.
            if (timeEnd == null || timeEnd.isEmpty())
                PrefKeys.PrefReader.saveString(getActivity(), "endDisturbKey", "6:0");

            // Each lambda captures its own preference, so the dialog it opens knows which summary
            // to refresh.
            startDisturbTime.setOnPreferenceClickListener(preference -> onStartTimeClicked(startDisturbTime, preference));
            endDisturbTime.setOnPreferenceClickListener(preference -> onEndTimeClicked(endDisturbTime, preference));

            // Binding comes after the defaults are written, and each call fills that entry's
            // summary at once.
            bindPreferenceChange(startDisturbTime);
            bindPreferenceChange(endDisturbTime);


        }

        /**
         * Switches are passed through untouched. Any other value is read as 24-hour "H:m" and
         * shown in 12-hour form. Returning true lets the preference store the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (!(preference instanceof SwitchPreference)) {
                // Example: "13:5" parses to 13:05 and formats as "01:05 PM" in an English locale.
                SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                try {
                    Date date = mdformat.parse(stringValue);
                    String newDateStr = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
                    preference.setSummary(newDateStr);
                } catch (ParseException e) {
                    // On a ParseException the old summary stays and the change is still accepted.
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Modal time-picker dialog shared by both boundaries. The constructor builds it, wires its
     * buttons and shows it, so callers need not keep the returned instance.
     */
    private static class DisturbTimeDialog extends Dialog {

        /**
         * Assigned by initStartPicker or initEndPicker. The save handlers read it, so it must be
         * set before either button can be pressed.
         */
        private TimePicker timePicker;

        /**
         * The settings entry whose summary is rewritten when the user saves.
         */
        private final Preference preference;

        private enum TimeBoundary {
            START, END
        }

        /**
         * The static factories only choose the boundary. Showing happens inside the constructor.
         */
        static DisturbTimeDialog createStartDialog(Context context, String timeStart, Preference preference) {
            return new DisturbTimeDialog(context, TimeBoundary.START, timeStart, preference);
        }

        static DisturbTimeDialog createEndDialog(Context context, String timeEnd, Preference preference) {
            return new DisturbTimeDialog(context, TimeBoundary.END, timeEnd, preference);

        }

        /**
         * setContentView has to run before the init methods, because they look up the picker and
         * buttons in this layout.
         */
        DisturbTimeDialog(Context context, TimeBoundary isStart, String time, Preference preference) {
            super(context, R.style.Theme_Dialog);
            this.preference = preference;

            // With both flags off, back presses and outside touches do not close the dialog. Only
            // the two buttons dismiss it.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            setContentView(R.layout.dialog_time_picker);

            if (isStart == TimeBoundary.START) {
                initStartPicker(time);
            } else {
                initEndPicker(time);
            }

            // If show() throws, the exception is discarded and the dialog stays hidden.
            try {
                show();
            } catch (Exception ignored) {
            }
        }

        private void onCancelStartClicked(View view) {
            dismiss();
        }

        private void onSaveStartClicked(View view) {
            // getHour and getMinute need API 23. Older releases use the getCurrent* forms, which
            // return boxed Integers that are unboxed here.
            int hora = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
            int minutos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();

            // No zero padding is added: 9 hours and 5 minutes are stored as "9:5".
            String hourAndMinute = hora + ":" + minutos;
            PrefKeys.PrefReader.saveString(getContext(), "startDisturbKey", hourAndMinute);

            // The saved string goes through the same formatting as onPreferenceChange, so "9:5" is
            // shown as "09:05 AM".
            SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date date = mdformat.parse(hourAndMinute);
                String newDateStr = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
                preference.setSummary(newDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The dialog closes only after the value is stored and the summary updated.
            dismiss();
        }

        private void initEndPicker(String time) {
            Button rightButton = findViewById(R.id.rightButton);
            Button leftButton = findViewById(R.id.leftButton);

            timePicker = findViewById(R.id.dialog_time_picker);
            // The picker shows a 12-hour clock with an AM/PM selector. The stored value stays
            // 24-hour.
            timePicker.setIs24HourView(false);

            SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date date = mdformat.parse(time);

                // Calendar.getInstance and SimpleDateFormat both use the default time zone, so
                // HOUR_OF_DAY returns the parsed hour unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                else
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                else
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The left button cancels without saving. The right button saves the end time.
            leftButton.setOnClickListener(this::onCancelEndClicked);
            rightButton.setOnClickListener(this::onSaveEndClicked);
        }

        private void onCancelEndClicked(View view) {
            dismiss();
        }

        /**
         * Mirrors onSaveStartClicked but writes "endDisturbKey".
         */
        private void onSaveEndClicked(View view) {
            int hora = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
            int minutos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();

            String hourAndMinute = hora + ":" + minutos;
            PrefKeys.PrefReader.saveString(getContext(), "endDisturbKey", hourAndMinute);

            SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date date = mdformat.parse(hourAndMinute);
                String newDateStr = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
                preference.setSummary(newDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            dismiss();
        }

        private void initStartPicker(String time) {
            Button rightButton = findViewById(R.id.rightButton);
            Button leftButton = findViewById(R.id.leftButton);

            // The cancel handler is attached before parsing and the save handler after it, so both
            // are wired even when the stored time fails to parse.
            leftButton.setOnClickListener(this::onCancelStartClicked);

            timePicker = findViewById(R.id.dialog_time_picker);

            SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date date = mdformat.parse(time);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                else
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                else
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            } catch (ParseException e) {
                e.printStackTrace();
            }
            rightButton.setOnClickListener(this::onSaveStartClicked);
        }
    }
}
