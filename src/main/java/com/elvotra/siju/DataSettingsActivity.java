/*
 * Shows counts of stored chat and email messages on a read-only settings screen. The activity
 * installs DataSettingsFragment, which looks up twelve preferences from XML in onCreate. Once its
 * view exists it starts DataStatsTask, which counts rows off the UI thread and then writes each
 * count with a label into the matching summary on the UI thread.
 */
package com.elvotra.siju;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class DataSettingsActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Status bar color follows the dark-theme setting; setStatusBarColor needs API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.softBlack : ThemeColors.white);
        }
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);

        appBarLayout.setExpanded(false);
        appBarLayout.setVerticalScrollBarEnabled(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.data_transmited));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

       toolbar.setNavigationOnClickListener(this::onExitClicked);

        // Fills the shared R.id.setting container with the statistics fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new DataSettingsFragment())
                .commit();

    }

    private void onExitClicked(View v) {
        onBackPressed();
    }


    public static class DataSettingsFragment extends PreferenceFragment {

        /**
         * Found once in onCreate and given summaries only by DataStatsTask.onPostExecute; the keys
         * used in onCreate, spelling included, must match data_settings.
         */
        Preference chatSentPreference;
        Preference chatReceivedPreference;
        Preference totalPreference;
        Preference totalImagePreference;
        Preference totalAudioPreference;
        Preference totalContactsPreference;
        Preference totalFilesPreference;
        Preference emailInboxPreference;
        Preference emailSendPreference;
        Preference emailDraftPreference;
        Preference emailDeletedPreference;
        Preference emailTotalPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.data_settings);


            chatSentPreference = findPreference("chatSentKey");
            chatReceivedPreference = findPreference("chatRecivedKey");
            totalPreference = findPreference("totalKey");
            totalImagePreference = findPreference("totalImageKey");
            totalAudioPreference = findPreference("totalAudioKey");
            totalContactsPreference = findPreference("totalContactsKey");
            totalFilesPreference = findPreference("totalFilesKey");
            emailInboxPreference = findPreference("emailInboxKey");
            emailSendPreference = findPreference("emailSendKey");
            emailDraftPreference = findPreference("emailDraftKey");
            emailDeletedPreference = findPreference("emailDeletedKey");
            emailTotalPreference = findPreference("emailTotalKey");


        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // A new task runs each time the view is created, so the counts are recomputed on every
            // visit.
            DataStatsTask dataStatsTask = new DataStatsTask();
            dataStatsTask.execute();


        }

        /**
         * Counts are fields so doInBackground can hand them to onPostExecute; each starts at 0 and
         * stays 0 if its query is never reached.
         */
        private class DataStatsTask extends AsyncTask<Void, Void, Void> {
            int pictureCount = 0;
            int sentCount = 0;
            int receivedCount = 0;
            int contactCount = 0;
            int audioCount = 0;
            int fileCount = 0;
            int messageCount = 0;
            int inboxCount = 0 ;
            int sendCount = 0 ;
            int draftCount = 0 ;
            int deletedCount = 0 ;
            int emailCount = 0 ;


            /**
             * Each query counts rows where one column equals one constant passed as a selection
             * argument; the field being filled names what is counted. Any exception ends the
             * counting, leaving later counts at 0, and onPostExecute still shows whatever was
             * collected.
             */
            protected Void doInBackground(Void... voids) {
                try {

                    String[] constRow = new String[]{String.valueOf(0)};
                    // An isMe of 0 is counted as received and 1 as sent.
                    receivedCount = (int) ChatMessage.count(ChatMessage.class, "isMe=?", constRow);

                    constRow = new String[]{String.valueOf(1)};
                    sentCount = (int) ChatMessage.count(ChatMessage.class, "isMe=?", constRow);

                    constRow = new String[]{String.valueOf(2)};
                    pictureCount = (int) ChatMessage.count(ChatMessage.class, "type=?", constRow);

                    constRow = new String[]{String.valueOf(6)};
                    audioCount = (int) ChatMessage.count(ChatMessage.class, "type=?", constRow);

                    constRow = new String[]{String.valueOf(4)};
                    contactCount = (int) ChatMessage.count(ChatMessage.class, "type=?", constRow);

                    constRow = new String[]{String.valueOf(14)};
                    fileCount = (int) ChatMessage.count(ChatMessage.class, "type=?", constRow);

                    constRow = new String[]{String.valueOf(1)};
                    inboxCount = (int) EmailMessage.count(EmailMessage.class, "folder=?", constRow);

                    constRow = new String[]{String.valueOf(3)};
                    sendCount = (int) EmailMessage.count(EmailMessage.class, "folder=?", constRow);

                    constRow = new String[]{String.valueOf(4)};
                    draftCount = (int) EmailMessage.count(EmailMessage.class, "folder=?", constRow);

                    constRow = new String[]{String.valueOf(5)};
                    deletedCount = (int) EmailMessage.count(EmailMessage.class, "folder=?", constRow);

                    // The totals are derived rather than queried, e.g. 3 inbox, 2 sent, 1 draft
                    // and 0 deleted give 6; rows with any other folder value are left out.
                    emailCount = inboxCount + sendCount + draftCount + deletedCount ;

                    // Only the two isMe values 0 and 1 are summed.
                    messageCount = sentCount + receivedCount;
                } catch (Exception exception) {

                }
                return null;

            }

            /**
             * Runs on the UI thread. Each summary is the count followed by a label, for example "8
             * " plus the messages string.
             * Once the screen has been left the fragment has no activity to read the labels from,
             * so nothing is shown.
             */
            protected void onPostExecute(Void result) {
                if (getActivity() == null) return;

                totalImagePreference.setSummary(pictureCount + " " + getString(R.string.picture_transmited));
                chatSentPreference.setSummary(sentCount + " " + getString(R.string.messages));
                chatReceivedPreference.setSummary(receivedCount + " " + getString(R.string.messages));
                totalPreference.setSummary(messageCount + " " + getString(R.string.messages));

                totalContactsPreference.setSummary(contactCount+" "+getString(R.string.contacts_transmited));
                totalAudioPreference.setSummary(audioCount + " "+getString(R.string.audios_transmited));
                totalFilesPreference.setSummary(fileCount + " archivos enviados");
                emailInboxPreference.setSummary(inboxCount+ " " + getString(R.string.messages));
                emailSendPreference.setSummary(sendCount+ " " + getString(R.string.messages));
                emailDraftPreference.setSummary(draftCount+ " " + getString(R.string.messages));
                emailDeletedPreference.setSummary(deletedCount+ " " + getString(R.string.messages));
                emailTotalPreference.setSummary(emailCount+ " " + getString(R.string.messages));


            }
        }

    }

}
