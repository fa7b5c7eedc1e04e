/*
 * Robolectric test of a returning user whose session was closed. Stored preferences send the
 * splash to the account screen, where the stored email arrives filled in and locked. Submitting
 * the stored password then leads to the home screen. The test also checks that the login clears
 * the closed-session flag and saves the running version name, which is the value the splash
 * compares on its next start.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Log in to a Nauta account already registered, after its session was closed: the splash opens the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private static final String EMAIL = "ana.perez@nauta.cu";

    @Test
    public void aClosedNautaSessionLogsInWithTheStoredPasswordToTheHomeScreen() throws Exception {
        Context context = SijuApplication.getInstance();
        // a fresh process: AppSettings' static store is this application's (earlier tests had their own)
        AppSettings.loadFromPreferences(context, SijuApplication.getInstance().getPreferences());
        // The app's own preferences hold the credentials. The default shared preferences hold the
        // phone, the name and the closed-session flag, read through the PrefKeys key getters.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", EMAIL)
                .putString("passwordKey", "clave.2024").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PrefKeys.getKeyPho(), "+5351234567")
                .putString(PrefKeys.nameKey(), "Ana Pérez").putBoolean(PrefKeys.getKeyCloseSession(), true).commit();

        // The splash reads preferences on a worker thread, so the started helper polls for the
        // intent instead of reading it once.
        Intent login = started(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("com.elvotra.siju.actions.login_account", login.getAction());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, login).setup().get();
        EditText email = account.findViewById(R.id.input_email);
        assertEquals(EMAIL, email.getText().toString());
        // The address comes from the stored account, and this screen does not let it be edited.
        assertFalse(email.isEnabled());
        ((EditText) account.findViewById(R.id.input_password)).setText("clave.2024");
        account.findViewById(R.id.btn_ok).performClick();

        // Read before idling the looper, because the click has already recorded the next start.
        Intent home = shadowOf(account).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(account.isFinishing());
        // Runs the posted main-thread work before the preference checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefKeys.PrefReader.getBoolean(context, PrefKeys.getKeyCloseSession()));
        // the saved version is the one the splash compares, so the next start opens the home screen
        assertEquals(AppSettings.getVersionName(context),
                SijuApplication.getInstance().getPreferences().getString("versionKey", ""));
    }

    /** The splash's next start (its preferences load on a worker thread). */
    private static Intent started(SplashActivity splash) throws Exception {
        ShadowActivity shadow = shadowOf(splash);
        // Up to 300 rounds of 10 ms, about 3 seconds. Each round first drains the main looper so
        // that callbacks posted by the worker can run and start the next screen.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
