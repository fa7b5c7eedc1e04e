/*
 * Robolectric tests of where the splash routes on three stored-preference setups. With no account,
 * the welcome view shows in place. A stored email opens the home screen. A deactivated account
 * with a stored version key starts the main screen with the forced-update action. All three use
 * one launch helper that waits for whichever outcome happens first.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start: SplashActivity routes to the welcome screen, the home screen or the forced-update screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Launches SplashActivity and waits until its preferences task has routed (or the welcome screen shows). */
    private static SplashActivity launch() throws InterruptedException {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 200 times at 10 ms, about 2 seconds. It stops as soon as an activity start
        // is queued or the welcome view's register button exists. peek leaves the queued intent in
        // place for the test to read.
        for (int i = 0; i < 200 && shadow.peekNextStartedActivity() == null
                && activity.findViewById(R.id.btn_register) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void withNoAccountTheWelcomeScreenShows() throws Exception {
        SplashActivity activity = launch();
        // A null next start proves the splash stayed on screen rather than routing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.findViewById(R.id.btn_register));
    }

    @Test
    public void withAnAccountTheHomeScreenOpens() throws Exception {
        // An email alone is enough for the splash to route to the home screen.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "ana@nauta.cu").commit();
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeactivatedAccountWithANewVersionGetsTheForcedUpdate() throws Exception {
        // The deactivation flag together with a stored version key switches the route to the
        // forced-update action on MainActivity.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "ana@nauta.cu")
                .putBoolean("desactivateKey", true).putString("versionKey", "5.8").commit();
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.elvotra.siju.actions.update_force", next.getAction());
    }
}
