/*
 * Robolectric tests open each settings screen, change a setting as a user would, and check the
 * effect where the app reads it. That may be AppSettings, the chat message view factory, a started
 * intent, or presence calls counted on AppServers. account saves an email and password and reloads
 * AppSettings, and open builds an activity and drains the main looper. preference and tap reach
 * the PreferenceFragment hosted in R.id.setting. tap clicks through the screen's root adapter, so
 * the framework's own preference click handling runs. find locates a TextView by its exact text.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AppServers;

/** The settings screens: each setting takes effect where the app's code reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Saves an account the way sign-up does and loads the settings from it. */
    private static void account(String email) {
        SijuApplication app = SijuApplication.getInstance();
        // commit() is synchronous, so loadFromPreferences sees both values.
        app.getPreferences().edit().putString("emailKey", email).putString("passwordKey", "clave").commit();
        AppSettings.loadFromPreferences(app, app.getPreferences());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Preference preference(Activity activity, String key) {
        // The fragment is looked up in the framework fragment manager under R.id.setting, so every
        // screen tested must host it there.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting);
        return fragment.findPreference(key);
    }

    /** Taps a preference row as the list does. */
    private static void tap(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        // The preference's row position is found by scanning the root adapter, since categories
        // and other rows shift it. onItemClick is then called as a list tap would. A key with no
        // row causes no click.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChatTextSizeChosenInChatSettingsSizesTheChatMessages() {
        account("ana@nauta.cu");
        ChatSettingsActivity activity = open(ChatSettingsActivity.class);
        // The chats entry opens a nested screen through a fragment transaction. Running pending
        // transactions lets the next tap find the size row.
        tap(activity, "chatsPreferencesKey");
        activity.getFragmentManager().executePendingTransactions();
        tap(activity, "sizeTextPreferenceKey");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CustomNumberPicker) dialog.getCustomView().findViewById(R.id.numberPicker)).setValue(22);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("22", preference(activity, "sizeTextPreferenceKey").getSummary().toString());
        TextView message = ViewFactory.createChatMessageView(activity, 1, false).findViewById(R.id.txtMessage);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics());
        assertEquals(px, message.getTextSize(), 0.01f);
    }

    @Test
    public void doNotDisturbHoursChosenOnTheScreenPutTheAppInItsQuietPeriod() {
        account("ana@nauta.cu");
        DoNotDisturbActivity activity = open(DoNotDisturbActivity.class);
        ((SwitchPreference) preference(activity, "saveModeKey")).setChecked(true);
        Calendar now = Calendar.getInstance();
        String[] keys = {"startDisturbKey", "endDisturbKey"};
        // Start is the current hour and end is two hours later, wrapped with % 24, so 23 gives an
        // end of 1. With minutes at 0, the present moment lies inside the window.
        int[] hours = {now.get(Calendar.HOUR_OF_DAY), (now.get(Calendar.HOUR_OF_DAY) + 2) % 24};
        for (int i = 0; i < 2; i++) {
            tap(activity, keys[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TimePicker picker = dialog.findViewById(R.id.dialog_time_picker);
            picker.setHour(hours[i]);
            picker.setMinute(0);
            // rightButton confirms the chosen time on each dialog.
            dialog.findViewById(R.id.rightButton).performClick();
        }
        assertTrue(AppSettings.getInstance(activity).isInSaveModePeriod(activity));

        ((SwitchPreference) preference(activity, "saveModeKey")).setChecked(false);
        assertFalse(AppSettings.getInstance(activity).isInSaveModePeriod(activity));
    }

    @Test
    public void openingTheEmailSettingsLeavesAGmailAccountsEmailOffUntilSwitchedOn() {
        account("ana@gmail.com");
        EmailSettingsActivity activity = open(EmailSettingsActivity.class);
        SwitchPreference email = (SwitchPreference) preference(activity, "activateEmailKey");
        // A gmail.com account starts with email off, both on the switch and in AppSettings.
        assertFalse(email.isChecked());
        assertFalse(AppSettings.getInstance(activity).isActivateEmail());

        // One tap turns the switch on, and AppSettings reflects it at once.
        tap(activity, "activateEmailKey");
        assertTrue(email.isChecked());
        assertTrue(AppSettings.getInstance(activity).isActivateEmail());
    }

    @Test
    public void theProfileColourChosenIsTheAppsProfileColourAfterARestart() {
        account("ana@nauta.cu");
        EditProfileActivity activity = open(EditProfileActivity.class);
        tap(activity, "myColorKey");
        // The chooser is found by its library tag, and the selection is passed straight to the
        // activity's callback.
        ColorChooserDialog dialog = (ColorChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("[MD_COLOR_CHOOSER]");
        activity.onColorSelection(dialog, 0xFF43A047);
        assertEquals(0xFF43A047, AppSettings.getInstance(activity).getThemeColor());

        // Reloading the account reads the settings from preferences again, as on a restart. The
        // colour must still be there.
        account("ana@nauta.cu");
        assertEquals(0xFF43A047, AppSettings.getInstance(activity).getThemeColor());
    }

    @Test
    public void theEmojiButtonOfTheNameDialogAsksForTheKeyboardItsEmojiPanelOpensOver() {
        account("ana@nauta.cu");
        EditProfileActivity activity = open(EditProfileActivity.class);
        // Editing the name opens a CodeDialog. Its emoji button must focus the name field and show
        // the soft keyboard.
        activity.findViewById(R.id.edit_name).performClick();
        CodeDialog dialog = (CodeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnEmoticons).performClick();
        assertTrue(dialog.findViewById(R.id.txt_name).hasFocus());
        assertTrue(shadowOf((android.view.inputmethod.InputMethodManager)
                activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void theDataScreenShowsItsCountsAndLeavingItBeforeTheyAreReadIsNoCrash() {
        account("ana@nauta.cu");
        // the counts are read in the background; here they wait until the user has left one screen
        java.util.List<Runnable> counts = new java.util.ArrayList<>();
        // overrideExecutor collects the background count tasks instead of running them. A second
        // screen is fully destroyed before all collected tasks run, including its own, which must
        // not throw. The screen that stayed then shows 0 messages.
        ShadowPausedAsyncTask.overrideExecutor(counts::add);
        DataSettingsActivity stayed = open(DataSettingsActivity.class);
        Robolectric.buildActivity(DataSettingsActivity.class).setup().pause().stop().destroy();
        counts.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 " + stayed.getString(R.string.messages), preference(stayed, "totalKey").getSummary().toString());
    }

    @Test
    public void theNewChatsEntryOfTheNotificationSettingsOpensTheChatsChannel() {
        account("ana@nauta.cu");
        NotificationsActivity activity = open(NotificationsActivity.class);
        tap(activity, "notificationChatsNewKey");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, next.getAction());
        // The intent must name the chats channel by this exact id.
        assertEquals("01_new_siju_chats", next.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void withInternetSwitchedOffOnTheNetworkScreenANautaAccountStaysOffThePresenceServer() throws Exception {
        AppServers.start();
        account("luis@nauta.cu");
        RedSettingsActivity activity = open(RedSettingsActivity.class);
        // The account must be online first, so the /c count taken next is the baseline.
        waitFor(() -> AppServers.isOnline("luis@nauta.cu"));
        long connects = connectsSent();

        // The first tap turns internetKey off, and a connect then adds no /c request after 500 ms.
        // The second tap turns it back on, and the next connect must add one.
        tap(activity, "internetKey");
        AppSettings.getInstance(activity).connect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(connects, connectsSent());

        tap(activity, "internetKey");
        AppSettings.getInstance(activity).connect(activity);
        waitFor(() -> connectsSent() > connects);
    }

    private static long connectsSent() {
        // Counts the requests whose path is exactly "/c".
        return AppServers.requests().stream().filter("/c"::equals).count();
    }

    @Test
    public void aboutPageHelpOpensTheIntroInHelpMode() {
        account("ana@nauta.cu");
        AboutActivity activity = open(AboutActivity.class);
        // The Help view is located by its exact visible text.
        View help = find(activity.getWindow().getDecorView(), "Help");
        help.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.actionHelp(), next.getAction());
        // A nauta.cu account must pass isNauta = true to the intro.
        assertTrue(next.getBooleanExtra("isNauta", false));
    }

    @Test
    public void theVersionCheckOffersToInviteAContactWithNoAccount() throws Exception {
        AppServers.start();
        account("ana@nauta.cu");
        org.robolectric.android.controller.ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class);
        // The theme is set on the activity before setup, so it is in place when the views inflate.
        controller.get().setTheme(R.style.AppThemeLight);
        ChatActivity chat = controller.setup().get();
        // The version check runs for an address with no account. The loop polls up to 300 times at
        // 10 ms until a MaterialDialog shows.
        UserServices.checkVersion(AppSettings.getInstance(chat), "pedro@gmail.com", chat);
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppServers.requests().contains("/Clientes.svc/validateCompatibleVersion"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog must start a mailto intent to that same address.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent invite = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("mailto:pedro@gmail.com", invite.getDataString());
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of the view's CharSequence, so styled text still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
