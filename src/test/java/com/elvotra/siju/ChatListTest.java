/*
 * Robolectric tests for the chat list on the home screen, driven through the real
 * SubscriptionActivity against the app's database. Each test saves messages with store() before
 * the activity opens, so the list loads them on its first query. openHome() then waits for that
 * load. row() forces a layout so view holders exist, and texts() flattens a row into one
 * searchable string. Selection goes through long-press and the action-mode menu, then confirm()
 * and enterCode() answer the dialogs. waitForTasks() gives background work real time to finish
 * before the database and adapter are checked.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The chats tab of the home screen: the stored conversations newest first, a tap opens one, delete, and the PIN that protects a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * Saves one message for the contact at once. The last argument is 0L, the slot where the group
     * test passes a room id, so these messages form one-to-one chats.
     */
    private static ChatMessage store(String email, String text, boolean isMe, int state) {
        ChatMessage message = new ChatMessage(RuntimeEnvironment.getApplication(), isMe, text, email, state, "", 0L);
        message.save();
        return message;
    }

    @Before
    public void logIn() {
        // commit() writes synchronously, so the account is in place before any activity is built
        // and sees it.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "ana@nauta.cu").commit();
    }

    /** Opens the home screen as the splash does for the saved account and waits for the first page of chats. */
    static SubscriptionActivity openHome() throws InterruptedException {
        // setup() drives the activity through create, start and resume, so the list and its first
        // load have been started.
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        // Polls at most 300 rounds, each with 10 ms of real sleep so other threads can run and 100
        // ms of looper time. It stops once the adapter has an item. The list is fetched again each
        // round because it may not exist yet. With no stored chats, all 300 rounds run and the
        // activity is returned anyway.
        for (int i = 0; i < 300 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list = activity.findViewById(R.id.conversations_list);
        }
        // One more second of looper time lets updates posted after the first item settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static View row(SubscriptionActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        // The list is measured and laid out at 480x1600 here so that holders are bound for visible
        // positions. A position with no bound holder gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Visits the view tree depth first and appends each TextView's text, EditTexts included,
     * followed by '|'. For example, a row holding "bob" and "hola" yields "bob|hola|", so tests
     * can use contains() on a whole row.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The menu of the action mode's bar that holds item (the item views show some entries and the overflow the rest). */
    static Menu actionModeMenu(View view, int item) {
        // Returns the menu of the first ActionMenuView, depth first, whose menu has the item; null
        // when none has it.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(item) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionModeMenu(((ViewGroup) view).getChildAt(i), item);
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** Long-presses the row and picks the action-mode item. */
    static void selectAndPick(SubscriptionActivity activity, int position, int itemId) {
        // The long-press starts selection, and idle() lets the action-mode bar be built.
        row(activity, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is found by action_delete whatever itemId is, since the picked item is expected
        // on the same bar.
        Menu menu = actionModeMenu(activity.getWindow().getDecorView(), R.id.action_delete);
        assertTrue("action " + itemId + " offered", menu != null && menu.findItem(itemId).isVisible());
        // Invokes the item as if tapped; this works whether it sits in the visible items or in the
        // overflow.
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the PIN into the open code dialog and presses its OK button. */
    private static CodeDialog enterCode(String code) {
        // Expects the newest dialog to be the PIN dialog.
        CodeDialog dialog = (CodeDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_code)).setText(code);
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void waitForTasks() throws InterruptedException {
        // 20 rounds of 20 ms real sleep and 100 ms of looper time: about 0.4 s real and 2 s looper
        // time for deletions to finish and post their results.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aDeletedChatLeavesTheListAndTheDatabase() throws Exception {
        // Carla is stored last, so she is newest and sits at position 0; position 1, the row
        // deleted, is bob.
        store("bob@nauta.cu", "hola", false, 5);
        store("carla@nauta.cu", "buenas", true, 4);

        SubscriptionActivity activity = openHome();
        selectAndPick(activity, 1, R.id.action_delete);
        confirm();
        waitForTasks();

        RecyclerView list = activity.findViewById(R.id.conversations_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(activity, 0)).contains("carla@nauta.cu"));
        // Both the database and the adapter are checked, so removing only one of them fails.
        assertEquals(0, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"bob@nauta.cu"}));
        assertEquals(1, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"carla@nauta.cu"}));
    }

    @Test
    public void aChatFromANewContactArrivingDuringSelectionDoesNotShiftWhichChatIsDeleted() throws Exception {
        store("bob@nauta.cu", "hola", false, 5);
        store("carla@nauta.cu", "buenas", false, 5);

        SubscriptionActivity activity = openHome();
        // Bob is at position 1 below the newer carla when he is selected.
        row(activity, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(row(activity, 1)).contains("bob@nauta.cu"));

        // A message from someone with no chat yet puts a new row at the top while bob is selected.
        ChatMessage arrived = new ChatMessage(activity, false, "soy nuevo", "dario@nauta.cu", 3, "", 0L);
        MessagingController.getInstance(activity, AppSettings.getInstance(activity))
                .saveChatAndNotify(AppSettings.getInstance(activity), arrived, null, false, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Dario's new row now sits at 0 and pushes bob to 2. Deleting by the old position 1 would
        // remove carla instead.
        assertTrue(texts(row(activity, 0)).contains("dario@nauta.cu"));

        // The menu is used directly, not through selectAndPick, so the existing selection is kept.
        actionModeMenu(activity.getWindow().getDecorView(), R.id.action_delete).performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitForTasks();

        assertEquals(0, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"bob@nauta.cu"}));
        assertEquals(1, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"carla@nauta.cu"}));
        assertEquals(1, ChatMessage.count(ChatMessage.class, "email = ?", new String[]{"dario@nauta.cu"}));
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        assertEquals(2, list.getAdapter().getItemCount());
        String rows = texts(row(activity, 0)) + texts(row(activity, 1));
        assertTrue(rows, rows.contains("dario@nauta.cu") && rows.contains("carla@nauta.cu") && !rows.contains("bob@nauta.cu"));
    }

    @Test
    public void aProtectedChatHidesItsTextAndIsDeletedOnlyWithItsPin() throws Exception {
        store("bob@nauta.cu", "secreto", false, 5);
        SubscriptionActivity activity = openHome();

        // Protecting asks for confirmation and then for the PIN to set.
        selectAndPick(activity, 0, R.id.action_protect);
        confirm();
        enterCode("1234");
        String row = texts(row(activity, 0));
        // The protected row shows the content_hide text in place of the message.
        assertTrue(row, row.contains(activity.getString(R.string.content_hide)) && !row.contains("secreto"));

        selectAndPick(activity, 0, R.id.action_delete);
        confirm();
        // A wrong PIN keeps the dialog open with an error on the field, and nothing is deleted.
        CodeDialog dialog = enterCode("9999");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(R.string.invalid_code), ((EditText) dialog.findViewById(R.id.txt_code)).getError());
        assertEquals(1, ChatMessage.count(ChatMessage.class));

        ((EditText) dialog.findViewById(R.id.txt_code)).setText("1234");
        dialog.findViewById(R.id.okButton).performClick();
        waitForTasks();
        assertFalse(dialog.isShowing());
        assertEquals(0, ChatMessage.count(ChatMessage.class));
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        assertEquals(0, list.getAdapter().getItemCount());
        // The child count shows the row's view is gone from the screen, not just from the
        // adapter's count.
        assertEquals("the row leaves the screen", 0, list.getChildCount());
    }

    /** Opens the home screen, protects the second chat with the PIN 1234 and selects the first two chats. */
    private static SubscriptionActivity protectTheSecondAndSelectTheFirstTwo() throws InterruptedException {
        SubscriptionActivity activity = openHome();
        // Protects the chat at position 1. In the tests below, its message was stored before the
        // newest one.
        selectAndPick(activity, 1, R.id.action_protect);
        confirm();
        enterCode("1234");
        // The long-press on row 0 starts selection, and the tap on row 1 adds it to the selection
        // instead of opening it.
        row(activity, 0).performLongClick();
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aGroupStillJoinedCannotBeDeletedAlongWithAProtectedChat() throws Exception {
        store("bob@nauta.cu", "secreto", false, 5);
        // The group's message is stored after bob's, so the group is at position 0 and bob, who
        // gets protected, is at 1.
        ChatRoom room = new ChatRoom("Familia", new ArrayList<>(Arrays.asList("ana@nauta.cu", "beto@nauta.cu")), "1797000000000-4321", "beto@nauta.cu");
        room.save();
        new ChatMessage(RuntimeEnvironment.getApplication(), false, "Hola a todos", "beto@nauta.cu", 5, "", room.getId()).save();
        // The group (not left) and bob's protected chat are selected together.
        SubscriptionActivity activity = protectTheSecondAndSelectTheFirstTwo();
        Menu menu = actionModeMenu(activity.getWindow().getDecorView(), R.id.action_delete);
        // Delete is hidden while the selection holds a group that has not been left.
        assertFalse("delete offered for a group not left", menu.findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void aProtectedChatDeletedWithANewerChatLeavesOnlyTheUnselectedRow() throws Exception {
        // Newest first gives dario at 0, carla at 1 and bob at 2. Carla gets protected, and dario
        // and carla are selected.
        store("bob@nauta.cu", "hola", false, 5);
        store("carla@nauta.cu", "secreto", false, 5);
        store("dario@nauta.cu", "buenas", false, 5);
        // Dario's chat is removed at once; carla's waits for the PIN.
        SubscriptionActivity activity = protectTheSecondAndSelectTheFirstTwo();
        actionModeMenu(activity.getWindow().getDecorView(), R.id.action_delete).performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        enterCode("1234");
        waitForTasks();

        // Dario and carla are removed, the latter once the PIN is given; only bob's message is
        // left.
        assertEquals(1, ChatMessage.count(ChatMessage.class));
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(activity, 0)).contains("bob@nauta.cu"));
    }

    @Test
    public void storedChatsAreListedNewestFirstAndATapOpensTheChat() throws Exception {
        store("bob@nauta.cu", "hola", false, 5);
        store("carla@nauta.cu", "buenas", false, 5);
        // Bob's later message makes his chat the newest one with that preview. His two messages
        // form one row, so there are two rows.
        store("bob@nauta.cu", "nos vemos luego", false, 3);

        SubscriptionActivity activity = openHome();
        RecyclerView list = activity.findViewById(R.id.conversations_list);
        assertEquals(2, list.getAdapter().getItemCount());

        String first = texts(row(activity, 0));
        assertTrue(first, first.contains("bob@nauta.cu") && first.contains("nos vemos luego"));
        assertTrue(texts(row(activity, 1)).contains("carla@nauta.cu"));

        // A message arriving for carla moves her chat to the top.
        ChatMessage arrived = new ChatMessage(activity, false, "ya llegué", "carla@nauta.cu", 3, "", 0L);
        // Carla's new message moves her back to the top without adding a row.
        MessagingController.getInstance(activity, AppSettings.getInstance(activity))
                .saveChatAndNotify(AppSettings.getInstance(activity), arrived, null, false, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String top = texts(row(activity, 0));
        assertTrue(top, top.contains("carla@nauta.cu") && top.contains("ya llegué"));
        assertEquals(2, list.getAdapter().getItemCount());

        // Bob is now at position 1. Tapping outside of selection starts ChatActivity with his
        // address as the EMAIL extra.
        row(activity, 1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob@nauta.cu", opened.getStringExtra("EMAIL"));
    }
}
