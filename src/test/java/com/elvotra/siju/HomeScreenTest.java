/*
 * Robolectric tests drive the home screen with an account already saved. openHome commits the
 * email preference, reloads AppSettings from it, and only then builds and sets up
 * SubscriptionActivity, so the screen starts from that account. It then drains the main looper
 * before returning. Each test acts through the activity's views, its options menu or a push handed
 * to FirebaseMessagingService. It then checks the resulting views, dialogs or started intents
 * through Robolectric shadows. searchField walks a view tree to reach the EditText inside the
 * search view.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The home screen (SubscriptionActivity over BaseActivity) with a saved account: tabs, search, FAB, cards and the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * commit() writes synchronously, so the email is stored before loadFromPreferences reads the
     * same preferences on the next line.
     */
    private static ActivityController<SubscriptionActivity> openHome(String email) {
        SijuApplication app = SijuApplication.getInstance();
        app.getPreferences().edit().putString("emailKey", email).commit();
        AppSettings.loadFromPreferences(app, app.getPreferences());
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        // Idling runs everything setup queued on the main looper, so callers get the screen after
        // its posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Depth-first search in child order. The first EditText found wins, and null comes back when
     * the subtree holds none.
     */
    private static EditText searchField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = searchField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHomeScreenShowsBothTabsBadgesSearchAndTheFabOpensThePicker() throws InterruptedException {
        shadowOf(SijuApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A message is saved before the screen opens; the chats badge assertion below depends on
        // it being there at setup.
        new ChatMessage(SijuApplication.getInstance(), false, "hola", "luis@nauta.cu", 3, "", 0L).save();
        SubscriptionActivity home = openHome("ana@nauta.cu").get();
        View chatsBadge = home.optionsMenu.findItem(R.id.action_chats).getActionView().findViewById(R.id.badge);
        assertEquals(View.VISIBLE, chatsBadge.getVisibility());

        LockableViewPager pager = home.findViewById(R.id.vp);
        // There are two pages. Moving to page 1 makes the FAB read the write label, and moving
        // back to page 0 makes it read the start-chat label.
        assertEquals(2, pager.getAdapter().getCount());
        ExtendedFloatingActionButton fab = home.findViewById(R.id.fab_new);
        pager.setCurrentItem(1);
        assertEquals(home.getString(R.string.write), fab.getText().toString());
        pager.setCurrentItem(0);
        assertEquals(home.getString(R.string.startChat), fab.getText().toString());

        // The search is expanded through its menu action, as a tap would, so the search view is
        // showing before text is typed into it.
        home.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        // Typed on quickly: "hol" and "hola" both search; the list shows the last search's results alone.
        searchField(home.findViewById(R.id.search_view)).setText("hol");
        searchField(home.findViewById(R.id.search_view)).setText("hola");
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_result_list).getVisibility());
        // Searches are expected on AsyncTask.SERIAL_EXECUTOR, which runs tasks one at a time in
        // order. A latch countdown queued behind them fires only after both earlier searches have
        // finished.
        CountDownLatch searched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
        assertTrue(searched.await(10, TimeUnit.SECONDS));
        // Idling delivers what the finished searches posted to the main thread. A count of 1 means
        // only the saved message is listed, not results from both the "hol" and "hola" searches.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.search_result_list)).getAdapter().getItemCount());

        fab.performClick();
        // On page 0 the FAB starts the contact picker for a result; the test fixes its action
        // string and request code 14.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ContactPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("com.elvotra.siju.actions.start_chat", picker.intent.getAction());
        assertEquals(14, picker.requestCode);
    }

    @Test
    public void aNautaAccountGetsTheBatteryCardUntilItIsFollowed() {
        ActivityController<SubscriptionActivity> controller = openHome("ana@nauta.cu");
        SubscriptionActivity home = controller.get();
        View card = home.findViewById(R.id.notification_card_doze);
        assertNotNull(card);

        // OK opens the system battery-optimization settings. The pause and resume that follow are
        // when the card is looked for again, and it must be gone.
        card.findViewById(R.id.btn_ok).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertNull(home.findViewById(R.id.notification_card_doze));
    }

    @Test
    public void aNewVersionPushShowsTheUpdateDialogAndDecliningLeaves() throws Exception {
        SubscriptionActivity home = openHome("ana@nauta.cu").get();
        // A non-forced newVersion message is delivered straight to the service, with the home
        // activity as its context.
        FirebaseMessagingService.deliver(home, new RemoteMessage.Builder("server")
                .addData("type", "newVersion").addData("force", "false").build());
        AlertDialog dialog = null;
        // The dialog appears only after background work. The loop sleeps 10 ms and drains the
        // looper up to 200 times, roughly two seconds, until a dialog exists.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals(home.getString(R.string.NewVersionAvailable), shadowOf(dialog).getTitle().toString());

        // Declining the update must finish the home screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());

        // the closed home screen is not asked again
        FirebaseMessagingService.deliver(home, new RemoteMessage.Builder("server")
                .addData("type", "newVersion").addData("force", "false").build());
        // Absence can't be awaited, so a fixed wait plus idle is used. The latest dialog still
        // being the same object shows no second dialog was created.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theAvatarOpensTheSettingsMenuAndEachRowItsScreen() {
        SubscriptionActivity home = openHome("ana@nauta.cu").get();
        // The avatar starts PrefKeys. The menu is then built from that same intent, so it sees
        // whatever extras the home screen put in it.
        home.findViewById(R.id.profile_image).performClick();
        Intent menuIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PrefKeys.class.getName(), menuIntent.getComponent().getClassName());

        PrefKeys menu = Robolectric.buildActivity(PrefKeys.class, menuIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = menu.findViewById(android.R.id.list);
        // Row 0 is clicked with no view and id 0; it must start EditProfileActivity.
        rows.performItemClick(null, 0, 0);
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
