/*
 * Shows the home chat list, which has one row per user chat or room built from the newest local
 * message of each, plus horizontal favorites and public-profile rows and a message search list.
 * LoadMessagesTask reads those rows in the background, and displayChats then adds them to
 * chatAdapter in pages of up to ten as the list scrolls, skipping emails and room ids already
 * shown. Broadcasts caught by receiver, and host calls such as addOrMoveChat, refreshChat and
 * onEvent, then patch single rows in place. Clicking or long-pressing a row starts an action mode
 * whose menu, rebuilt from the selection, leads to delete, protect or unlock, leave-group and
 * favorite flows. The receiver lives from onCreate to onDestroy and the host registration from
 * onAttach to onDetach, while the adapters exist only once onViewCreated has run.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ChatsFragment extends Fragment implements ResultCallback {

    private static final String TAG = "dj";
    /**
     * Static, so every instance shares the listener given to the latest newInstance call,
     * including instances the system recreates through the no-argument constructor.
     */
    private static BaseActivity.ScrollListener listener;
    /**
     * Set true in onCreateView and onComplete and false in onPause. LoadMessagesTask reads it to
     * decide whether to show the spinner and whether the first display also reloads favorites.
     */
    public boolean resumed = false;
    public RecyclerView searchResultList;
    public RecyclerView chatsList;
    public RecyclerView publicProfilesList;
    public RecyclerView favoritesList;
    public ProgressBar progressBar;
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    private ChatListAdapter chatAdapter;
    private ChatListAdapter searchAdapter;
    private ChatListAdapter.FavoriteAdapter favoritesAdapter;
    private ChatListAdapter.PublicProfileAdapter publicProfilesAdapter;

    private Context appContext;
    private View connectionStatusView;
    /**
     * Whole result of the latest LoadMessagesTask, sorted by MessageIdComparator. It is assigned
     * on the background thread, and displayChats pages through it by index.
     */
    private List<ChatMessage> chats;
    private ListenerRegistrar registrar = null;
    /**
     * Keys of rows already added to chatAdapter: emails for user chats here, room ids in
     * roomIdsLoaded. A chat whose key is listed is skipped. Both lists are cleared in
     * LoadMessagesTask.onPreExecute.
     */
    private List<String> emailsLoaded = new ArrayList<>();
    private List<Long> roomIdsLoaded = new ArrayList<>();
    /**
     * Index in chats of the last row actually added. The value -1 means none, so the next page
     * starts at index 0.
     */
    private int lastLoadedPosition = -1;
    private MaterialDialog progressDialog;
    /**
     * Set by the scroll listener before a page load and cleared at the end of displayChats, so
     * isLoading blocks a second trigger while a page is pending.
     */
    private boolean loadingMore = false;
    /**
     * Set by displayChats once the last element of chats is the adapter's last row, which stops
     * further load-more calls.
     */
    private boolean lastPage = false;
    private RelativeLayout contentLayout;
    /**
     * Both chatAdapter and searchAdapter get this listener. Its selection methods always act on
     * chatAdapter and the shared actionMode.
     */
    private final ChatListAdapter.OnChatActionListener conversationListener = new ChatListAdapter.OnChatActionListener() {
        @Override
        public void onLoadMore() {

        }

        @Override
        public void onItemClick(int position) {
            // toggleSelectionAt uses actionMode, so the mode is started first when none is active.
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            toggleSelectionAt(position);
        }

        @Override
        public void onChatClick(ChatMessage chat, View v, int position) {
            String emailOrRoom = chat.getRoom() == null ? chat.email : chat.roomID.toString();

            // Launch chat detail.
            if (v.getId() == R.id.content_item) {
                // Only a click on the content_item view opens a chat. A room chat passes its room
                // id as a string with the room flag true, and a user chat passes its email with
                // the flag false.
                ChatActivity.startChat(chat.getRoom() == null ? getContext() : getContext(), chat.getRoom() == null ? chat.email : chat.roomID.toString(), chat.getRoom() != null, "", null, "");
            }
        }

        @Override
        public void onChatLongClick(ChatMessage chat, ChatRoom chatRoom, int position) {
            // A long press follows the same path as onItemClick: start the mode if needed, then
            // toggle this position.
            startSelection(position);
        }

        @Override
        public void onScrollUp() {
            // Forwards list scrolling to the static listener set by newInstance.
            listener.onScrollUp();
        }

        @Override
        public void onScrollDown() {
            listener.onScrollDown();
        }
    };

    /**
     * Stores the listener in the static field before creating the fragment, so it is in place
     * before any scroll callback.
     */
    public static ChatsFragment newInstance(BaseActivity.ScrollListener listener) {
        ChatsFragment.listener = listener;
        return new ChatsFragment();
    }

    /**
     * An offset of 0 puts the row flush with the top edge, which addOrMoveChat uses to reveal
     * position 0.
     */
    private void scrollToPosition(int position) {
        ((LinearLayoutManager) chatsList.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which clears the selection, so cancelling the
     * delete dialog also ends selection.
     */
    private void dismissAndFinish(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Leaves the group of the first selected row. The server send is asynchronous: success marks
     * the room abandoned and announces its removal, and failure goes to callback, which in this
     * class is saveErrorListener.
     */
    private void abandonRoom(GroupDetailActivity.SaveErrorListener callback) {
        chatAdapter.clearSelectionHistory();
        List<Integer> selectedPositions = chatAdapter.getSelectedPositions();
        // Requires a non-empty selection. For a user chat getRoom() is null and nothing is sent,
        // but the adapter is still refreshed.
        final ChatRoom room = chatAdapter.items.get(selectedPositions.get(0)).getRoom();
        if (room != null) {
            try {
                // Kept in a field so both the success path here and saveErrorListener on failure
                // can dismiss it. It is not cancelable, so the user waits for one of them.
                progressDialog = new MaterialDialog.Builder(getContext())
                        .content(getText(R.string.please_wait_save_room))
                        .progress(true, 5)
                        .cancelable(false)
                        .show();
                // The boolean argument is true when the room has at least one email.
                MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).sendGroupInfoRoom(AppSettings.getInstance(getActivity()), room, 2351, AppSettings.getInstance(getActivity()).getEmail(), room.getEmails(appContext).size() > 0, new EmptyMailListener() {
                    @Override
                    public void onMessageSent(AppSettings accountSettings, String folder, String uid) {
                        super.onMessageSent(accountSettings, folder, uid);
                        // The room is marked abandoned and saved before the detached check, so the
                        // local state changes even if the screen is gone. Abandoned rooms then
                        // pass the delete-visibility rule in onPrepareActionMode and lose all
                        // messages in DeleteRoomTask.
                        room.setAbandonate(true);
                        room.save();
                        // The send can end after the screen is left and the fragment detached.
                        if (getActivity() == null) return;
                        // Sent through LocalBroadcastManager, so it reaches only receivers
                        // registered with that manager in this process. The room id travels in the
                        // "ID" extra.
                        Intent intent = new Intent();
                        intent.setAction("com.elvotra.siju.actions.remove_room");
                        intent.putExtra("ID", room.getId());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onMessageFailed(AppSettings accountSettings, String folder, String uid, Throwable e) {
                        // The progress dialog is not dismissed here. saveErrorListener does that
                        // on the UI thread.
                        callback.onSaveFailed();
                    }
                });
            } catch (Exception ignore) {
            }
        }
        // Runs whether the send started, threw, or was skipped for a missing room. Any exception
        // from building the dialog or sending is swallowed.
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Called from the per-chat code dialog opened by removeSelectedChats. selected and i were
     * captured when that dialog was built, so selected.get(i) is the position the chat had then.
     */
    private void deleteProtectedChat(ChatMessage chat, List<Integer> selected, int i, CodeDialog dialog, String reason) {
        // An invalid code keeps the dialog open and marks the txt_code field with an error, so the
        // user can retry.
        if (MainActivity.isMessageCodeValid(getContext(), reason)) {
            dialog.dismiss();
            // A room id of 0 marks a user chat, which is deleted by email. Any other value is a
            // room, deleted by id.
            if (chat.roomID == 0) {
                new DeleteChatTask(chat.email, selected.get(i)).execute();
            } else {
                new DeleteRoomTask(chat.roomID, selected.get(i)).execute();
            }
            // The row is removed by matching email or room id rather than by position, because
            // other rows may have moved since the dialog opened.
            if (chat.roomID == 0) {
                removeUserFromList(chat.email);
            } else {
                removeRoomFromList(chat.roomID);
            }
        } else {
            ((EditText) dialog.findViewById(R.id.txt_code)).setError(getContext().getText(R.string.invalid_code));
        }
    }

    /**
     * Deletes every ChatContact entry keyed by a selected chat. The keys are the email for a user chat
     * and the room id as a string for a room, the same keys protectSelected saves. Each find
     * result is fully deleted, so repeated saves of one key are all cleared.
     */
    private void deleteChatsLocally(List<Integer> selected) {
        // Walks the selection from the end to the start, matching protectSelected.
        for (int i = selected.size() - 1; i >= 0; i--) {
            ChatMessage chat = chatAdapter.items.get(selected.get(i));

            String email = chat.roomID == 0 ? chat.email : String.valueOf(chat.getRoomId());
            List<ChatContact> emails = ChatContact.find(ChatContact.class, "email = ?", email);

            for (int j = 0; j < emails.size(); j++) {
                emails.get(j).delete();
            }
        }
        chatAdapter.clearSelectionHistory();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Unlock path from protectChat. Only a valid code deletes the ChatContact entries of the whole
     * selection and ends the action mode.
     */
    private void onUnprotectCodeEntered(List<Integer> selected, CodeDialog dialog, String reason) {
        if (MainActivity.isMessageCodeValid(getContext(), reason)) {
            deleteChatsLocally(selected);
            dialog.dismiss();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            ((EditText) dialog.findViewById(R.id.txt_code)).setError(getContext().getText(R.string.invalid_code));
        }
    }

    /**
     * Adds the next page of chats to chatAdapter. The flag, when true and favorites are shown,
     * also reloads the favorites row. It is true only on the first display after LoadMessagesTask
     * when resumed was set.
     */
    private void displayChats(boolean appendAvoidingDuplicates) {
        // No chats at all: the adapter is emptied and the empty-state image is shown in place of
        // the list.
        if (chats.size() == 0) {
            chatAdapter.clearChats();
            showEmptyState(true, "Pincha el icono de nuevo mensaje para comenzar una conversación.");
        } else {
            chatsList.setVisibility(View.VISIBLE);

            // The loading footer is taken off before rows are appended so that new rows go above
            // it. It is added back only if more chats remain.
            if (chatAdapter.getItemCount() != 0) {
                chatAdapter.removeLoadingItem();
            }

            int lastLoadItemCount;

            // Pages hold up to ten indices. With 25 chats and lastLoadedPosition -1: 9 < 25, so
            // indices 0..9; then 9+10=19 < 25, so 10..19; then 29 is not < 25, so the last page
            // ends at 24.
            if ((lastLoadedPosition + 10) < chats.size()) {
                lastLoadItemCount = lastLoadedPosition + 10;
            } else {
                lastLoadItemCount = chats.size() - 1;
            }

            // The loop can add fewer than ten rows, because duplicates are skipped.
            for (int i = lastLoadedPosition + 1; i <= lastLoadItemCount; i++) {
                // A user chat is skipped if its email was already added, and a room if its room id
                // was. The two checks are kept apart because user chats have room id 0.
                if ((!emailsLoaded.contains(chats.get(i).email) && chats.get(i).roomID == 0)
                        || (!roomIdsLoaded.contains(chats.get(i).roomID) && chats.get(i).roomID != 0)) {
                    if (chats.get(i).roomID == 0) {
                        emailsLoaded.add(chats.get(i).email);
                    } else {
                        roomIdsLoaded.add(chats.get(i).roomID);
                    }
                    // Each row is populated just before it is added, so only rows that reach the
                    // adapter pay for it.
                    chats.get(i).populate(appContext, AppSettings.getInstance(getActivity()));

                    chatAdapter.addChat(chats.get(i));
                    // Advanced only when a row is added. If the last indices of a page are
                    // duplicates, the next page starts right after the last added row and passes
                    // over them again, where they are skipped once more.
                    lastLoadedPosition = i;
                }
            }
            // Compared with equals against the adapter's last row. Once the final chat is on
            // screen, the scroll listener stops asking for pages.
            if (chats.size() > 0 && chatAdapter.items.size() > 0 && chats.get(chats.size() - 1).equals(chatAdapter.items.get(chatAdapter.items.size() - 1))) {
                lastPage = true;
            }
            if (AppSettings.getInstance(getActivity()).getShowFavorites() && appendAvoidingDuplicates) {
                loadChats();
            }

            // The footer appears whenever this page stopped before the last index. In the 25-chat
            // example it shows after pages ending at 9 and 19, but not after 24.
            if (lastLoadItemCount != chats.size() - 1) {
                chatAdapter.showLoadingItem();
            }
        }
        // Cleared on every path, including the empty one, so the scroll listener can trigger again
        // and the first-load spinner is hidden.
        loadingMore = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each show replaces the previous view. Only the exact No_found_chat_coinc text gets a
     * text view. Any other text, including "" and the start hint, gets the image. Hiding only
     * changes visibility.
     */
    private void showEmptyState(boolean show, String text) {
        // Looks the empty container up by id in contentLayout on each call, so it needs
        // onViewCreated to have run.
        RelativeLayout emptyLayout = contentLayout.findViewById(R.id.empty);

        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
            // Old children are removed first, so repeated calls never stack views.
            emptyLayout.removeAllViews();
            if (getText(R.string.No_found_chat_coinc).equals(text)) {
                TextView emptyText = new TextView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                emptyText.setId(R.id.empty);
                emptyText.setText(text.isEmpty() ? getText(R.string.No_found_chat_coinc).toString() : text);
                // These margins are raw pixels, not dp.
                params.setMargins(40, 40, 40, 40);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.conversations_list);
                emptyText.setLayoutParams(params);
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                CalligraphyUtils.applyFontToTextView(getContext(), emptyText, "fonts/MyriadPro-LightSemiCnIt.otf");

                emptyLayout.addView(emptyText);
            } else {
                ImageView img_back = new ImageView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.conversations_list);
                img_back.setId(R.id.empty);
                params.setMargins(40, 40, 40, 40);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                img_back.setLayoutParams(params);
                // Glide is bound to the activity, so the image load follows the activity's
                // lifecycle.
                Glide.with(getActivity()).load(R.drawable.z_no_chat).fitCenter().into(img_back);
                emptyLayout.addView(img_back);
            }
        } else {
            // INVISIBLE keeps the container's space in the layout, unlike GONE.
            emptyLayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Defers displayChats by 500 ms. Only appendAvoidingDuplicates reaches it.
     */
    private void loadChatsDelayed(final boolean shouldLoadIgnoringDups, final boolean appendAvoidingDuplicates, final String filter) {
        // new Handler() binds to the calling thread's Looper. Both callers run on the main thread,
        // so displayChats runs there too.
        new Handler().postDelayed(() -> {
                    displayChats(appendAvoidingDuplicates);
                }
                , 500);
    }

    /**
     * Same start-then-toggle order as onItemClick, for the long-press path.
     */
    private void startSelection(int position) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        toggleSelectionAt(position);
    }

    /**
     * The dialog is dismissed before removal, because removeSelectedChats may open code dialogs of
     * its own for protected chats.
     */
    private void confirmDelete(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        removeSelectedChats();
        if (actionMode != null) {
            actionMode.finish();
        }
        // After unprotected rows are removed, an empty list shows the empty image, since "" never
        // equals the no-results text.
        if (chatAdapter.items.size() == 0) {
            showEmptyState(true, "");
        }
    }

    /**
     * Only a user chat (room id 0) with this email matches, and only the first match is removed.
     */
    private void removeUserFromList(String email) {
        for (int i = 0; i < chatAdapter.items.size(); i++) {
            if (chatAdapter.items.get(i).getRoomId() == 0 && chatAdapter.items.get(i).email.equals(email)) {
                chatAdapter.removeChat(i);
                break;
            }
        }
    }

    /**
     * A precondition is that actionMode is non-null. Both callers start it first.
     */
    private void toggleSelectionAt(int position) {
        chatAdapter.toggleSelection(position);
        int count = chatAdapter.getSelectedCount();

        if (count == 0) {
            // Deselecting the last row ends the mode. onDestroyActionMode then sets actionMode to
            // null, so the next click starts a new one.
            actionMode.finish();
        } else {
            ActionModeHelper.updateActionModeTitle(getActivity(), actionMode, String.valueOf(count), AppSettings.getInstance(getActivity()).isDarkTheme());
            // Invalidating re-runs onPrepareActionMode, which recomputes which menu items suit the
            // new selection.
            actionMode.invalidate();
        }
    }

    private static void dismissDialog(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Positive action of the protect confirmation. If the stored protect code is empty, the user
     * first picks one in a code dialog. Otherwise the selection is protected at once.
     */
    private void onProtectDialog(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        if (PrefKeys.PrefReader.read(getContext(), PrefKeys.getKeyMessageCodeProtect()).isEmpty()) {
            CodeDialog.create(getContext(), CodeDialog.InputType.ADDPROTECTEDCHAT, getContext().getString(R.string.look), "",
                    new CodeDialog.OkListener() {
                        @Override
                        public void onOkClicked(CodeDialog dialog, String reason) {
                            // The code is written before protectSelected runs, so any later unlock
                            // or protected-delete checks against this value.
                            PrefKeys.PrefReader.write(getContext(), PrefKeys.getKeyMessageCodeProtect(), reason);
                            protectSelected();
                            dialog.dismiss();
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    });
        } else {
            protectSelected();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Saves one ChatContact entry per selected chat, keyed by email for user chats and by room id
     * string for rooms.
     */
    private void protectSelected() {
        // Reads positions before clearing the selection history. The order of these two steps is
        // the reverse of protectChat's.
        List<Integer> selected = chatAdapter.getSelectedPositions();
        for (int i = selected.size() - 1; i >= 0; i--) {
            ChatMessage chat = chatAdapter.items.get(selected.get(i));

            String email = chat.roomID == 0 ? chat.email : String.valueOf(chat.getRoomId());

            new ChatContact(email).save();
        }
        chatAdapter.clearSelectionHistory();
        chatAdapter.notifyDataSetChanged();
    }


    /**
     * Branches on the first selected chat only. If isRoomMember reports it as protected, the
     * unlock code dialog is shown. Otherwise the protect confirmation is shown.
     * onPrepareActionMode hides the protect item unless all selected chats agree with the first.
     */
    private void protectChat() {
        chatAdapter.clearSelectionHistory();
        List<Integer> selected = chatAdapter.getSelectedPositions();
        ChatMessage chat = chatAdapter.items.get(selected.get(0));
        // Same test that onPrepareActionMode uses to choose the lock or unlock icon.
        if (MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).isRoomMember(chat)) {
            CodeDialog.create(getContext(), CodeDialog.InputType.ADDPROTECTEDCHAT, "Desbloquear", "", (dialog, reason) -> onUnprotectCodeEntered(selected, dialog, reason));

        } else {
            new MaterialDialog.Builder(getContext())
                    .title(R.string.protect_messages)
                    .content(R.string.protect_messages_text)
                    .positiveText(R.string.OK)
                    .negativeText(R.string.CANCEL)
                    .onPositive((dialog, which) -> onProtectDialog(dialog, which))
                    .onNegative((dialog, which) -> dismissDialog(dialog, which))
                    .show();
        }
    }

    /**
     * Unprotected chats are deleted right away. Each protected chat instead gets its own code
     * dialog, and deletion waits for a valid code in deleteProtectedChat.
     */
    private void removeSelectedChats() {
        List<Integer> selected = chatAdapter.getSelectedPositions();
        // Walking positions from highest to lowest means that each silent removal shifts only rows
        // after those still to be handled. For selected [2, 5], row 5 goes first, and row 2 keeps
        // its index.
        for (int i = selected.size() - 1; i >= 0; i--) {
            final ChatMessage chat = chatAdapter.items.get(selected.get(i));

            if (MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).isRoomMember(chat)) {
                final int finalI = i;
                // i is copied into a final local, because the lambda may run after the loop has
                // moved on.
                CodeDialog.create(getContext(), CodeDialog.InputType.ADDPROTECTEDCHAT, "Desbloquear", "", (dialog, reason) -> deleteProtectedChat(chat, selected, finalI, dialog, reason));
            } else {
                if (chat.roomID == 0) {
                    new DeleteChatTask(chat.email, selected.get(i)).execute();
                } else {
                    new DeleteRoomTask(chat.roomID, selected.get(i)).execute();
                }
                // The row is removed from the adapter's items without its own notification.
                // notifyDataSetChanged after the loop redraws everything once.
                chatAdapter.removeChatSilently(selected.get(i));
            }
        }
        // Sent app-wide through the context, not LocalBroadcastManager, with no extras.
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.actions.setting_edit");
        appContext.sendBroadcast(intent);
        chatAdapter.clearSelectionHistory();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before any deletion. The positive path is confirmDelete and the
     * negative path is dismissAndFinish.
     */
    private void confirmDeleteSelected() {
        int count = chatAdapter.getSelectedCount();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.delete);

        // More than one chat uses the formatted plural resource with the count. One chat uses a
        // fixed singular sentence.
        String deleteText = (count > 1) ?
                String.format(getResources().getString(R.string.delete_messages_text), String.valueOf(count)) :
                "¿Está seguro que desea eliminar la conversación seleccionada?";

        builder.content(deleteText)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> confirmDelete(dialog, which))
                .onNegative((dialog, which) -> dismissAndFinish(dialog, which))
                .show();
    }

    /**
     * Ends a search: hides the keyboard, empties and hides the results list, and hides the empty
     * state so the chat list shows again.
     */
    @Override
    public void onComplete() {
        resumed = true;
        ChatUtils.hideKeyboard(getActivity());
        searchAdapter.clearChats();
        searchResultList.setVisibility(View.INVISIBLE);
        showEmptyState(false, "");
    }

    /**
     * Removes the first row whose room id matches, then redraws the whole list.
     */
    public void removeRoomFromList(long roomId) {
        for (int i = 0; i < chatAdapter.items.size(); i++) {
            // roomId is boxed to Long for equals, so the match is by value. A row with a null
            // roomID would throw here.
            if (chatAdapter.items.get(i).roomID.equals(roomId)) {
                chatAdapter.removeChat(i);
                break;
            }
        }
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * For each entry in joined, redraws the first row whose email equals that entry's getAddress().
     */
    public void onContactsUpdated(com.github.tamir7.contacts.Contact joined) {
        for (int i = 0; i < joined.getEmails().size(); i++) {
            for (int j = 0; j < chatAdapter.items.size(); j++) {
                if (chatAdapter.items.get(j).email.equals(joined.getEmails().get(i).getAddress())) {
                    chatAdapter.notifyItemChanged(j);
                    break;
                }
            }
        }
    }

    /**
     * Puts a new or sent message at the top. If a row already holds the same room, or the same
     * user chat, that row is replaced by message and moved to position 0. Otherwise message is
     * inserted at position 0.
     */
    public void addOrMoveChat(final ChatMessage message) {
        try {
            // Before onViewCreated the list is null and the message is ignored. The next
            // LoadMessagesTask picks it up from the database.
            if (chatsList != null) {
                showEmptyState(false, "");

                chatsList.setVisibility(View.VISIBLE);
                message.populate(appContext, AppSettings.getInstance(getActivity()));
                for (int i = 0; i < chatAdapter.getItemCount(); i++) {
                    // Rows with a null id are never matched. Rooms match on equal non-zero room
                    // id. User chats match on email only when both room ids are 0, so a room and a
                    // user chat never match each other.
                    if (chatAdapter.items.get(i).getId() != null && ((chatAdapter.items.get(i).getRoomId().equals(message.getRoomId()) && message.getRoomId() != 0)
                            || (chatAdapter.items.get(i).email.equals(message.email) && chatAdapter.items.get(i).getRoomId() == 0 && message.getRoomId() == 0))) {
                        // Move the chat message on the list.
                        chatAdapter.notifyItemChanged(i);
                        // The old entry is removed and message is inserted at 0, so the row now
                        // holds the new object. notifyItemMoved then animates it from i to the
                        // top.
                        chatAdapter.items.remove(i);
                        chatAdapter.items.add(0, message);
                        chatAdapter.notifyItemMoved(i, 0);
                        scrollToPosition(0);
                        return;
                    }
                }
                // No match, so a new row is added at the top and the list scrolls to it.
                chatAdapter.insertChat(0, message);
                scrollToPosition(0);
            }
        } catch (Exception err) {
            // Any exception, such as a null message reaching populate, is printed and swallowed,
            // so a broadcast without the extra leaves the list unchanged.
            err.printStackTrace();
        }
    }

    /**
     * Only user chats are affected. The first row with this email gets a fresh User from
     * ContactManager and is redrawn.
     */
    public void updateUserAvatar(final String email) {
        for (int i = 0; i < chatAdapter.items.size(); i++) {
            if (chatAdapter.items.get(i).getRoomId() == 0 && chatAdapter.items.get(i).email.equals(email)) {
                chatAdapter.items.get(i).user = ContactManager.getInstance(appContext).getUserByEmail(email);
                chatAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * filter is the current search text. An empty filter closes visible search results. A filter
     * of three or more characters starts a database search, but only when messageCount is 0.
     */
    @Override
    public void onEvent(final String filter, int messageCount) {
        if (filter.length() == 0) {
            if (searchResultList.getVisibility() == View.VISIBLE) {
                // Remove all the previously added messages ans show chat list.
                searchAdapter.clearChats();
                searchResultList.setVisibility(View.INVISIBLE);
                showEmptyState(false, "");
            }
        } else if (filter.length() >= 3 && messageCount == 0) {
            new SearchMessagesTask(filter).execute();
        }
    }

    /**
     * Two modes. An empty email replaces the row holding a message with the same id. A non-empty
     * email, either a numeric room id or an address, reloads that row's last message from
     * MessagingController.
     */
    public void refreshChat(String email, ChatMessage chatMessage, boolean isTyping) {
        if (chatMessage == null) {
            return;
        }
        // This mode needs a saved message. A null or 0 id cannot match any row, so it returns
        // before scanning.
        if (email.isEmpty()) {
            if (chatMessage.getId() == null || chatMessage.getId() == 0) {
                return;
            }

            for (int i = 0; i < chatAdapter.items.size(); i++) {
                // Both ids are checked for null before equals, since unsaved rows may have none.
                if (chatAdapter.items.get(i).getId() != null && chatMessage.getId() != null && chatAdapter.items.get(i).getId().equals(chatMessage.getId())) {
                    chatMessage.populate(appContext, AppSettings.getInstance(getActivity()));
                    chatAdapter.items.set(i, chatMessage);
                    chatAdapter.notifyItemChanged(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < chatAdapter.items.size(); i++) {
                // A numeric email is also tried as a room id. The email comparison applies in
                // either case, and the first matching row wins.
                if ((ChatUtils.isNumeric(email) && chatAdapter.items.get(i).roomID != null && chatAdapter.items.get(i).roomID.equals(Long.valueOf(email))) || chatAdapter.items.get(i).email.equals(email)) {
                    final int position = i;
                    // Room rows with a null roomID are passed as 0. The result arrives through
                    // onFolderLoaded on another thread.
                    MessagingController.getInstance(getActivity(), AppSettings.getInstance(getActivity())).loadLastMessage(chatAdapter.items.get(i).roomID != null ? chatAdapter.items.get(i).roomID : 0, chatAdapter.items.get(i).email, new EmptyMailListener() {
                        @Override
                        public void onFolderLoaded(String folderDisplayName, ChatMessage chatMessage) {
                            // The callback may arrive after the fragment is detached, when
                            // getActivity() is null, so it returns before touching views.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(() -> {
                                if (chatMessage != null) {
                                    chatMessage.populate(appContext, AppSettings.getInstance(getActivity()));
                                    // Replaces the row at the position captured when the load
                                    // began. A null result leaves the row as it was.
                                    chatAdapter.items.set(position, chatMessage);
                                    chatAdapter.notifyItemChanged(position);
                                }
                            });
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Refreshes the horizontal rows rather than the chat list. Favorites come from
     * MessagingController.loadFavorites, and public profiles come from the local User table.
     */
    public void loadChats() {
        MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).loadFavorites(getContext(), new EmptyMailListener() {
            @Override
            public void onInit() {
            }

            @Override
            public void onMessagesLoaded(List<User> users) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    List<User> favorites = new ArrayList<>();
                    // With favorites turned off, an empty list is passed, which clears the row,
                    // and the favorites title is hidden if it is present.
                    if (AppSettings.getInstance(getActivity()).getShowFavorites()) {
                        favorites.addAll(users);
                    } else {
                        TextView titleView = getActivity().findViewById(R.id.title_favorites);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    // Both adapters are updated on the UI thread, because onMessagesLoaded may
                    // arrive on a background thread.
                    favoritesAdapter.setUsers(favorites);
                    // Public profiles are the local users matching the avatar filter in the query.
                    List<User> publicProfiles = User.find(User.class, "avatar != ?", "");
                    publicProfilesAdapter.setUsers(publicProfiles);
                });
            }
        });
    }

    // region Fragment Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ListenerRegistrar. Otherwise the cast throws here. The
        // registration is undone in onDetach.
        registrar = (ListenerRegistrar) context;
        registrar.register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();

        // All these actions go to the single receiver at the end of the class. It is registered on
        // the activity so it keeps running while the view is destroyed, until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_contact");
        filter.addAction("com.elvotra.siju.actions.sendMessage");
        filter.addAction("com.elvotra.siju.actions.update_message");
        filter.addAction("com.elvotra.siju.actions.new_message");
        filter.addAction("com.elvotra.siju.actions.setting_edit");
        filter.addAction("com.elvotra.siju.actions.permission_contact_granted");
        filter.addAction("com.elvotra.siju.actions.notifyConection");
        filter.addAction("com.elvotra.siju.actions.is_typing");
        filter.addAction("com.elvotra.siju.actions.contact_change");
        filter.addAction("com.elvotra.siju.actions.user_deleted");
        // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        // Older versions register without flags.
        if (Build.VERSION.SDK_INT >= 33) getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the fragment as active before LoadMessagesTask.onPreExecute reads the flag. The
        // view tree comes from ViewFactory rather than XML inflation.
        resumed = true;
        return ViewFactory.createHomeListsView(getContext());
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate on the same activity.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Guarded because onAttach may not have set registrar.
        if (registrar != null) {
            registrar.unregister(this);
        }
    }

    @Override
    public void onPause() {
        // Clearing resumed and ending the action mode means a selection never survives leaving the
        // screen.
        resumed = false;
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    /**
     * Redraws every chat row and reloads the favorites and public-profile rows each time the
     * screen returns. It relies on chatAdapter from onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh the contents.
        chatAdapter.notifyDataSetChanged();
        loadChats();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatsList = view.findViewById(R.id.conversations_list);
        favoritesList = view.findViewById(R.id.favorite_recycler);
        publicProfilesList = view.findViewById(R.id.public_profiles_recycler);
        searchResultList = view.findViewById(R.id.search_result_list);
        progressBar = view.findViewById(R.id.progressBar);
        connectionStatusView = view.findViewById(R.id.status_conexion);
        // The spinner stays visible until displayChats hides it after the first page.
        progressBar.setVisibility(View.VISIBLE);
        appContext = getContext();

        contentLayout = view.findViewById(R.id.content);

        actionModeCallback = new ActionModeCallback();
        // The last argument is false here and true for searchAdapter below.
        chatAdapter = new ChatListAdapter(getActivity(), new ArrayList<>(), AppSettings.getInstance(getActivity()), chatsList, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        chatsList.setLayoutManager(layoutManager);
        chatsList.setAdapter(chatAdapter);
        // Both this adapter and searchAdapter below use conversationListener.
        chatAdapter.setChatListener(conversationListener);

        // Setup Public profiles List.
        publicProfilesAdapter = new ChatListAdapter.PublicProfileAdapter(appContext, AppSettings.getInstance(getActivity()), new ArrayList<>());
        publicProfilesList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false));
        publicProfilesList.setAdapter(publicProfilesAdapter);
        publicProfilesAdapter.setPublicProfileClickListener(publicProfileClickListener);

        // The public-profiles title and list start hidden, even though loadChats fills their
        // adapter.
        TextView titleView = view.findViewById(R.id.title_public);
        titleView.setVisibility(View.GONE);
        publicProfilesList.setVisibility(View.GONE);

        // Setup Favorites List.
        favoritesAdapter = new ChatListAdapter.FavoriteAdapter(appContext, AppSettings.getInstance(getActivity()), new ArrayList<>());
        favoritesList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false));
        favoritesList.setAdapter(favoritesAdapter);
        favoritesAdapter.setFavoriteClickListener(favoriteClickListener);
        
        // Setup Search List.
        searchAdapter = new ChatListAdapter(getActivity(), new ArrayList<>(), AppSettings.getInstance(getActivity()), searchResultList, true);
        layoutManager = new LinearLayoutManager(getContext());
        searchResultList.setLayoutManager(layoutManager);
        searchResultList.setAdapter(searchAdapter);
        searchAdapter.setChatListener(conversationListener);

        // Load chats.
        new LoadMessagesTask("").execute();

    }
    // endregion

    private class LoadMessagesTask extends AsyncTask<Void, Void, List<ChatMessage>> {
        /**
         * Used only to pass to loadChatsDelayed. The query itself does not use it.
         */
        final String filter;


        LoadMessagesTask(String filter) {
            this.filter = filter;
        }


        @Override
        protected List<ChatMessage> doInBackground(Void... params) {
            // The database returns the newest entry per email for user chats and per roomID for
            // rooms, ordered by id desc. The two lists are then merged and re-sorted
            // with MessageIdComparator.
            List<ChatMessage> chatMessages = ChatMessage.find(ChatMessage.class, "id IN (SELECT MAX(id) FROM messages WHERE roomID == 0 GROUP BY email)", null, null, "id desc", null);
            chatMessages.addAll(ChatMessage.find(ChatMessage.class, "id IN (SELECT MAX(id) FROM messages WHERE roomID != 0 GROUP BY roomID)", null, null, "id desc", null));
            // The rows are sorted with MessageIdComparator, because each of the two queries was
            // ordered only on its own.
            Collections.sort(chatMessages, ChatMessage.MessageIdComparator);

            // chats is replaced before onPostExecute, so displayChats pages through this result.
            chats = chatMessages;
            return chatMessages;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> chats) {
            // Adding the scroll listener.
            chatsList.post(() -> {
                if (chatsList == null) {
                    return;
                }
                // Adding scroll listener after the list is populated.
                loadChatsDelayed(resumed, resumed, filter);
                // The scroll listener is added in each onPostExecute. onLoadMore asks for the next
                // page, and isLoading and isLastPage read loadingMore and lastPage.
                chatsList.addOnScrollListener(new OnLoadMoreScrollListener((LinearLayoutManager) chatsList.getLayoutManager()) {
                    @Override
                    protected void onLoadMore() {
                        // loadingMore is set before the 500 ms delay, so scrolling during the wait
                        // does not queue more pages.
                        loadingMore = true;
                        loadChatsDelayed(false, false, filter);
                    }

                    @Override
                    public boolean isLoading() {
                        return loadingMore;
                    }

                    @Override
                    public boolean isLastPage() {
                        return lastPage;
                    }
                });
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets paging and dedupe state before the query runs, so the new result is displayed
            // from index 0 with no keys marked as loaded.
            lastLoadedPosition = -1;
            emailsLoaded.clear();
            roomIdsLoaded.clear();
            lastPage = false;

            // Only while resumed: shows the spinner, hides the list and empty state. If either
            // view is null, the visibility is left as is, but the empty state is still hidden.
            if (resumed) {
                if (progressBar != null && chatsList != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    chatsList.setVisibility(View.GONE);
                }
                showEmptyState(false, "");
            }
        }
    }

    /**
     * Deletes every stored message of a user chat by email, limited to room id 0, so room messages
     * from the same address stay.
     */
    private class DeleteChatTask extends AsyncTask<Void, Void, Boolean> {
        final String email;
        final int position;


        DeleteChatTask(String email, int position) {
            this.email = email;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ChatMessage.deleteAll(ChatMessage.class, "email = ? AND roomID=0", email);
            return true;
        }

    }

    /**
     * Deletes a room's stored messages in the background. It returns a message that survived the
     * delete, if any, and onPostExecute removes the row only when none did.
     */
    private class DeleteRoomTask extends AsyncTask<Void, Void, ChatMessage> {
        final Long roomId;
        final int position;

        DeleteRoomTask(Long roomId, int position) {
            this.roomId = roomId;
            this.position = position;
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            ChatRoom room = ChatRoom.findById(ChatRoom.class, roomId);
            Log.d(TAG, "delete room " + roomId);
            if (room != null) {
                // For an abandoned room, all messages are deleted and the room is kept but flagged
                // deleted. For a room still joined, messages of type 9 are kept. The room row
                // itself is not changed.
                if (room.isAbandonate()) {
                    //We delete all messages of chat
                    ChatMessage.deleteAll(ChatMessage.class, "roomID = ? ", roomId.toString());
                    room.setDeleted(true);
                    room.save();
                } else {
                    //If the group is not abandonated, we delete all messages except those of type 9.
                    ChatMessage.deleteAll(ChatMessage.class, "roomID = ? AND type!=?", roomId.toString(), String.valueOf(9));
                }
            }
            // Checks whether any message survived. For a joined room with three messages, one of
            // type 9, two are deleted and one is returned.
            List<ChatMessage> alert = ChatMessage.find(ChatMessage.class, "roomID =?", roomId.toString());
            if (alert != null && alert.size() > 0) {
                return alert.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChatMessage alert) {
            super.onPostExecute(alert);
            // Only a room left with no messages is dropped from the list, found by room id through
            // removeRoomFromList.
            if (alert == null)
                removeRoomFromList(roomId);
        }
    }

    /**
     * Selection menu for chat rows. onPrepareActionMode shows actions by selection,
     * onActionItemClicked runs them, and onDestroyActionMode clears the selection and the shared
     * actionMode field.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is built once per mode. Which items are visible is decided later in
            // onPrepareActionMode.
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_conversation, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is set to null so that conversationListener starts a new mode on the next
            // click.
            chatAdapter.clearSelection();
            actionMode = null;
            // The history clear is posted, so it runs on a later pass of the main queue, after
            // clearSelection.
            chatsList.post(() -> clearSelectionState());
        }

        private void clearSelectionState() {
            chatAdapter.clearSelectionHistory();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onPrepareActionMode " + chatAdapter.getSelectedPositions());

            MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
            MenuItem protectItem = menu.findItem(R.id.action_protect);
            MenuItem abandonateItem = menu.findItem(R.id.action_abandonate_room);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);

            // The first selected row drives the icons. With no selection, first_message stays null
            // and each flag below that reads it becomes false.
            List<Integer> selected = chatAdapter.getSelectedPositions();
            ChatMessage first_message;
            if (selected.size() > 0) {
                first_message = chatAdapter.items.get(selected.get(0));
            } else {
                first_message = null;
            }

            // Apply the same color for all icons
            int color;
            // One color is applied to all icons: dark gray on the light theme, translucent white
            // on the dark one.
            if (!AppSettings.getInstance(getActivity()).isDarkTheme()) {
                color = getResources().getColor(R.color.dark_gray);
            } else
                color = ThemeColors.whiteTranslucent60;

            //Delete icon
            Drawable deleteDrawable = deleteItem.getIcon();
            // Before Lollipop a color filter is set on a mutated drawable. Later versions wrap it
            // and tint it. mutate keeps the tint off other users of the same resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                deleteDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                deleteDrawable = DrawableCompat.wrap(deleteDrawable);
                DrawableCompat.setTint(deleteDrawable.mutate(), color);
            }
            deleteItem.setIcon(deleteDrawable);

            // Stays true only while every selected chat has the same protected state as the first
            // one. The protect item is shown only then.
            boolean allSelectedChatsOfTheSameType = true;

            //Protect icon
            boolean isProtected = first_message != null && MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).isRoomMember(first_message);
            // A protected first chat gets the open-lock icon, as the action will unlock. Others
            // get the closed lock.
            Drawable drawable = ContextCompat.getDrawable(appContext, !isProtected ?
                    R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_open_white_24dp);
            if (drawable != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                } else {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable.mutate(), color);
                }
            }
            protectItem.setIcon(drawable);

            //Favorite icon
            boolean isFavorite = first_message != null && MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).isFavoriteChat(first_message);
            Log.d(TAG, "isFavorite " + isFavorite + " first_message " + first_message);
            // A favorite first chat gets the outline heart, as the action removes it. Others get
            // the filled heart.
            drawable = ContextCompat.getDrawable(appContext, !isFavorite ?
                    R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
            if (drawable != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                } else {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable.mutate(), color);
                }
                favoriteItem.setIcon(drawable);
            }

            // With nothing selected, every item but delete is hidden and the method returns before
            // the per-item scan.
            if (selected.size() == 0) {
                favoriteItem.setVisible(false);
                protectItem.setVisible(false);
                abandonateItem.setVisible(false);
                return false;
            }
            // A single selected room that has not been left yet can be abandoned
            boolean allSelectedRooms = first_message != null && selected.size() == 1 && first_message.getRoom() != null && !first_message.getRoom().isAbandonate();
            // A single selected user chat, other than the built-in accounts, can be marked as favorite
            boolean isOneMessageSelected = first_message != null && selected.size() == 1 && first_message.roomID == 0
                    && !first_message.email.equals("helper@chatapp.example") && !first_message.email.equals("support@chatapp.example");

            // Despite its name, this decides whether delete is shown. It becomes false once any
            // selected room has not been abandoned.
            boolean userProfileHiden = true;
            // Example: a selection of a joined room and a user chat. The user chat clears
            // allSelectedRooms and the joined room clears userProfileHiden, so abandon and delete
            // are hidden, and protect shows only if both chats share a protected state.
            for (int i = selected.size() - 1; i >= 0; i--) {
                ChatMessage item = chatAdapter.items.get(selected.get(i));
                if (item != null) {

                    boolean isUserProtected = MessagingController.getInstance(getContext(), AppSettings.getInstance(getActivity())).isRoomMember(item);

                    // A user chat in the selection means no room can be abandoned
                    if (item.roomID == 0) {
                        allSelectedRooms = false;
                    }

                    // If at least one chat differs in protection from the first one, we can't protect the conversations
                    if (isProtected != isUserProtected) {
                        allSelectedChatsOfTheSameType = false;
                    }

                    // Once abandon, protect and delete are ruled out, the rest of the selection is
                    // not examined.
                    if (!allSelectedRooms && !allSelectedChatsOfTheSameType && !userProfileHiden) {
                        break;
                    }

                    // Rooms that have not been abandoned can't be deleted
                    if (item.roomID != 0 && !item.getRoom().isAbandonate()) {
                        userProfileHiden = false;
                    }
                }
            }

            // Delete depends on the abandon state of the selected rooms only. User chats never
            // hide it.
            deleteItem.setVisible(userProfileHiden);

            favoriteItem.setVisible(isOneMessageSelected);
            protectItem.setVisible(allSelectedChatsOfTheSameType);
            abandonateItem.setVisible(allSelectedRooms);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action reads the first selected row. The mode ends when the selection reaches
            // zero, so a selection exists while items can be clicked.
            List<Integer> selected = chatAdapter.getSelectedPositions();
            ChatMessage chat = chatAdapter.items.get(selected.get(0));
            int i = item.getItemId();
            if (i == R.id.action_delete) {
                confirmDeleteSelected();
                return true;

            } else if (i == R.id.action_protect) {
                protectChat();
                return true;

            } else if (i == R.id.action_abandonate_room) {
                new MaterialDialog.Builder(getContext())
                        .title(R.string.information)
                        .content(R.string.confirmate_left_group)
                        .negativeText(R.string.CANCEL)
                        .positiveText(R.string.LEFT)
                        .onPositive(this::confirmLeaveGroup)
                        .onNegative(ActionModeCallback::closeDialog)
                        .show();

                return true;
            } else if (i == R.id.action_favorite) {
                // The mode ends before the toggle, because favorites apply only to the single user
                // chat that isOneMessageSelected allowed.
                if (actionMode != null) {
                    actionMode.finish();
                }
                // The favorite flag is flipped on the User found by this chat's email.
                User user = ContactManager.getInstance(appContext).getUserByEmail(chat.email);
                user.setFavorite(appContext, !user.isFavorite);

                // The favorites row is reloaded only when it is shown.
                if (AppSettings.getInstance(getActivity()).getShowFavorites()) {
                    loadChats();
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * The confirm dialog closes first. abandonRoom then opens its own progress dialog while it
         * sends, and the action mode ends at once without waiting for the result.
         */
        private void confirmLeaveGroup(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();

            abandonRoom(saveErrorListener);
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        /**
         * Static, as closing needs no fragment state, and it is used as a method reference for the
         * negative button.
         */
        private static void closeDialog(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
        }
    }

    // region Listeners

    private final ChatListAdapter.OnFavoriteClickListener favoriteClickListener = new ChatListAdapter.OnFavoriteClickListener() {
        @Override
        public void onFavoriteClick(User user, int position) {
            // Favorites are users, so this always opens a one-to-one chat by email with the room
            // flag false.
            ChatActivity.startChat(getContext(), user.email, false, "", null, "");
        }
    };

    private final ChatListAdapter.OnPublicProfileClickListener publicProfileClickListener = new ChatListAdapter.OnPublicProfileClickListener() {
        @Override
        public void onPublicProfileClick(User user, int position) {
            ChatActivity.startChat(getContext(), user.email, false, "", null, "");
        }
    };

    /**
     * Failure path of abandonRoom. The send callback may arrive off the main thread, so the dialog
     * and toast are moved onto the UI thread.
     */
    private GroupDetailActivity.SaveErrorListener saveErrorListener = new GroupDetailActivity.SaveErrorListener() {
        @Override
        public void onSaveFailed() {
            if (getActivity() == null) return;
            // Skipped once the fragment is detached, since there is then no activity for the
            // toast.
            getActivity().runOnUiThread(() -> showSaveError());
        }

        private void showSaveError() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getActivity(), "El grupo no se ha podido guardar, verifique su conexión", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Searches stored messages whose text contains query as a substring, limited to type 1 and at
     * most 50 rows, and shows them in searchResultList above the chat list.
     */
    private class SearchMessagesTask extends AsyncTask<Void, Void, List<ChatMessage>> {
        final String query;

        SearchMessagesTask(String query) {
            this.query = query;
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {
            // The search text is bound as an argument instead of being concatenated into the SQL.
            return ChatMessage.findWithQuery(ChatMessage.class, "select * from messages where messages.message like ? AND type == 1  limit 50", "%" + query + "%");
        }

        @Override
        protected void onPostExecute(List<ChatMessage> chatMessages) {
            // Display the found messages.
            searchResultList.post(() -> {
                if (searchResultList == null) {
                    return;
                }

                // No match shows the no-results text. That exact string is what makes
                // showEmptyState build a text view instead of the image.
                if (chatMessages.size() == 0) {
                    searchAdapter.clearChats();
                    searchAdapter.notifyDataSetChanged();
                    showEmptyState(true, getText(R.string.No_found_chat_coinc).toString());
                } else {
                    for (ChatMessage message : chatMessages) {
                        message.populate(appContext, AppSettings.getInstance(getActivity()));
                    }
                    // A later search's results replace those of the one before.
                    searchAdapter.clearChats();
                    searchAdapter.notifyDataSetChanged();
                    searchAdapter.addChats(chatMessages);
                    // Passes the query to the adapter after the rows are added.
                    searchAdapter.setFilter(query);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The results list is shown before the query runs, on a solid background matching the
            // theme so the chat list underneath is covered.
            searchResultList.setVisibility(View.VISIBLE);
            searchResultList.setBackgroundColor(AppSettings.getInstance(getActivity()).isDarkTheme() ? ThemeColors.softBlack : ThemeColors.white);
            searchAdapter.clearChats();
            showEmptyState(false, "");
        }
    }

    // end region

    // region Receiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an action are ignored. Each action below routes to one row-level
            // update.
            if (intent.getAction() == null) return;
            if (intent.getAction().equals("refresh_contact")) {
                // Contact ids arrive as a long extra with a default of 0, and 0 skips the lookup.
                Long idcontact = intent.getLongExtra("id", 0);
                if (idcontact != 0) {
                    // The device contact is looked up by id, and only the first result is used to
                    // redraw rows with matching emails.
                    List<com.github.tamir7.contacts.Contact> contacts = com.github.tamir7.contacts.Contacts.getQuery().whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, idcontact).find();
                    if (contacts.size() > 0) {
                        onContactsUpdated(contacts.get(0));
                    }
                }
            } else if (intent.getAction().equals("com.elvotra.siju.actions.update_message")) {
                // Refreshes a row by message id through the empty-email path of refreshChat.
                ChatMessage message = intent.getParcelableExtra(IntentKeys.ExtraKeys.messageKey);
                refreshChat("", message, false);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.new_message") || intent.getAction().equals("com.elvotra.siju.actions.sendMessage")) {

                // New and sent messages share one path, and addOrMoveChat ignores a null or
                // failing message.
                ChatMessage message = intent.getParcelableExtra(MainActivity.getMessageExtraKey());
                addOrMoveChat(message);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.setting_edit") || intent.getAction().equals("com.elvotra.siju.actions.notifyConection")) {
            } else if (intent.getAction().equals("com.elvotra.siju.actions.is_typing")) {

                Boolean isTyping = intent.getBooleanExtra("ISTYPING", false);
                refreshChat("", null, isTyping);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.contact_change")) {
                // Only the avatar of the first user chat with this email changes.
                String email = intent.getStringExtra("EMAIL");
                updateUserAvatar(email);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.user_deleted")) {
                String email = intent.getStringExtra("EMAIL");
                // Reloads the favorites rows and then removes the first user chat with this email
                // from the list.
                loadChats();
                removeUserFromList(email);
            }

        }

    };
    // end region
}
