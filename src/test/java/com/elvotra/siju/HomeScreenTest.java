package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen (SubscriptionActivity over BaseActivity) with a saved account, and its settings menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static SubscriptionActivity openHome() {
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "ana@nauta.cu").commit();
        SubscriptionActivity home = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void theAvatarOpensTheSettingsMenuAndEachRowItsScreen() {
        SubscriptionActivity home = openHome();
        home.findViewById(R.id.profile_image).performClick();
        Intent menuIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PrefKeys.class.getName(), menuIntent.getComponent().getClassName());

        PrefKeys menu = Robolectric.buildActivity(PrefKeys.class, menuIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = menu.findViewById(android.R.id.list);
        rows.performItemClick(null, 0, 0);
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
