/*
 * onPostCreate schedules the action bar hide 100 ms out and runs PreferencesLoadTask, whose
 * background half copies the stored account fields into this activity. Its onPostExecute then
 * calls routeNextScreen on the UI thread, which decides from those fields alone and finishes the
 * splash after starting any activity. A Handler orders three runnables that show the action bar,
 * hide it or do nothing, while the content layout stays visible throughout.
 */
package com.elvotra.siju;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

/**
 * Splash screen that loads the saved preferences in the background and then either shows the
 * sign-in screen or opens the next activity.
 */
public class SplashActivity extends MainActivity {

    private static final String TAG = "SplashActivity";
    private final Handler handler = new Handler();

    private LinearLayout contentLayout;

    /**
     * Posted by hideChrome and cancelled by routeNextScreen; running it changes nothing.
     */
    private final Runnable noOpTask = SplashActivity::noOp;

    private final Runnable showChromeTask = new Runnable() {
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
            contentLayout.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideChromeTask = this::onHideTimeout;
    private final View.OnTouchListener touchListener = (view, motionEvent) -> onScreenTouch(view, motionEvent);

    /**
     * These fields are filled by PreferencesLoadTask on its background thread and read by
     * routeNextScreen only after onPostExecute.
     */
    private String emailAddress = "";
    private boolean recoveryCodeActivated = false;
    private String savedVersion = "";
    private Boolean closeSession = false;
    private Boolean deactivated = false;


    private void onPrefsLoaded() {
        routeNextScreen();
    }
    /**
     * A pending hide is cancelled before posting, so only the latest delay counts.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(hideChromeTask);
        handler.postDelayed(hideChromeTask, delay);
    }

    /**
     * Both sign-up paths finish the splash, so back does not return to it.
     */
    private void openSignUp(View v) {
        Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
        intent.putExtra("ISNAUTA", false);
        startActivity(intent);
        finish();
    }

    /** The welcome's Nauta row: the account screen registers a Nauta account through SignUpActivity. */
    private void openNautaSignUp(View v) {
        Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
        intent.setAction("com.elvotra.siju.actions.registrate_account");
        intent.putExtra("ISNAUTA", true);
        startActivity(intent);
        finish();
    }

    /**
     * Every touch pushes the hide 3000 ms out; returning false leaves the event to the view.
     */
    private boolean onScreenTouch(View v, MotionEvent motionEvent) {
        scheduleHide(3000);
        return false;
    }

    /**
     * The bar hides but content stays visible, and a pending showChromeTask is cancelled, so a
     * hide firing after routeNextScreen posted the show keeps the bar hidden.
     */
    private void hideChrome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.hide();
        contentLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(showChromeTask);
        handler.postDelayed(noOpTask, 300);

    }
    private void onHideTimeout() {
        hideChrome();
    }

    @SuppressLint("InlinedApi")
    private void routeNextScreen() {


        // Any pending no-op is dropped and the show is posted 300 ms out.
        handler.removeCallbacks(noOpTask);
        handler.postDelayed(showChromeTask, 300);

        // A missing email, or one containing @app.example, counts as not signed in and gets the
        // welcome view in place of a new activity.
        if (emailAddress == null  || emailAddress.isEmpty() || emailAddress.contains("@app.example")) {
            AppSettings.loadFromPreferences(this, SijuApplication.getInstance().getPreferences());


            String version = AppSettings.getVersionName(this);

            setContentView(ViewFactory.createScrollContainerView(this));

            LinearLayout authLayout = findViewById(R.id.ll_content);
            AuthScreenBuilder.showWelcome(this, authLayout, false, version, clickListener, nautaClickListener);


        } else {
            String versionName = AppSettings.getVersionName(this);
            Intent intent = null;


            // The forced update needs both the deactivated flag and a saved version unlike the
            // running one; a deactivated account on the same version falls through to the cases
            // below.
            if (deactivated && !savedVersion.equals(versionName)) {
                intent = new Intent(getApplicationContext(), MainActivity.class);

                intent.setAction("com.elvotra.siju.actions.update_force");
            } else if (closeSession) {
                // A closed session logs in again on the account screen.
                intent = new Intent(getApplicationContext(), AccountActivity.class).setAction("com.elvotra.siju.actions.login_account");
                // ISNAUTA is true when the stored email contains @nauta.cu.
                intent.putExtra("ISNAUTA", emailAddress.contains("@nauta.cu"));
            } else {
                // Saving here means a later version check compares against the last version that
                // reached the subscription screen.
                AppSettings.saveVersion(versionName);
                intent = new Intent(getApplicationContext(), SubscriptionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            startActivity(intent);
            finish();
        }
    }
    View.OnClickListener clickListener = (v) -> openSignUp(v);
    View.OnClickListener nautaClickListener = (v) -> openNautaSignUp(v);

    private static void noOp() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChatUtils.setStatusBarColor(this, getResources().getColor(android.R.color.white));

        Intent intent = getIntent();
        StatusBarNotification[] activeNotifications = {};

        if (intent!=null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            activeNotifications = null;


            try {
                // getActiveNotifications exists from API 23; below that, or on any error, the
                // array stays null and the loop is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    activeNotifications = notificationManager.getActiveNotifications();
            } catch (Throwable e) {}

            if (activeNotifications!=null) {
                // Each active notification's text and email extras are read; a missing extra
                // throws inside the try and is only logged.
                for (StatusBarNotification notification : activeNotifications) {
                    Notification n = notification.getNotification();

                    String text = "";

                    String email = "";

                    try {
                        text = n.extras.getCharSequence("android.text")
                                .toString();
                        String tickerText = n.extras.toString();
                        email = n.extras.getString("email");

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }


            }
        }



        setContentView(R.layout.activity_splash);

        // The logo header is built in code and added to the layout's content container.
        RelativeLayout splashLayout = (RelativeLayout) ViewFactory.createLogoHeaderView(this);

        contentLayout = findViewById(R.id.fullscreen_content_controls);
        contentLayout.addView(splashLayout);
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first hide runs 100 ms out, before preferences have loaded.
        scheduleHide(100);

        PreferencesLoadTask prefTask = new PreferencesLoadTask();
        prefTask.execute();
    }

    private class PreferencesLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadPreferences();
            return null;
        }


        protected void loadPreferences() {
            SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
            // A null preferences object leaves each field at its default; the empty email then
            // routes to the welcome view.
            if (prefs!=null) {
                emailAddress = prefs.getString("emailKey", "");
                savedVersion = prefs.getString("versionKey", "");
                closeSession = PrefKeys.PrefReader.getBoolean(SplashActivity.this, PrefKeys.getKeyCloseSession());
                recoveryCodeActivated = prefs.getBoolean("activateRecoveryCodeKey", false);
                deactivated = prefs.getBoolean("desactivateKey", false);
            }
        }

        /**
         * Runs from onPostExecute on the UI thread, so routeNextScreen can change views and start
         * activities.
         */
        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            onPrefsLoaded();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }
    }


}
