/*
 * Shows a paged list of locally stored emails for one of four folders (inbox, sent, drafts,
 * trash), which the user picks from a row of icon buttons built in code. It keeps that list in
 * step with app broadcasts about new, sent, refreshed and deleted messages. Lists come from
 * MessagingController2.listLocalMessages, whose callbacks post to the UI thread and either replace
 * the list or append an older page keyed by the last shown message id; flag, seen, delete and
 * retry actions go through MessagingController. The emails list, currentFolder and actionMode are
 * shared by the receiver, the adapter callbacks and the contextual action bar. onViewCreated binds
 * the views, builds the buttons and creates the adapter, and the first load starts there.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Serves as the swipe-refresh listener, the load result callback and the adapter's action
 * listener, so the adapter reports taps, long presses, swipes, scrolling and the binding of the
 * last row back to this class.
 */
public class EmailListFragment extends VisibilityAwareFragment implements SwipeRefreshLayout.OnRefreshListener, ResultCallback, MessageAdapter.MessageActionListener {
    private static final String TAG = "di";
    /**
     * Only while this is true does showLoading hide the list behind the progress bar; onPause
     * resets it to false, and no code in this class sets it to true.
     */
    public boolean showProgress = false;
    /**
     * Null until a positive count first creates the badge; setupFolderButtons sets both badges
     * back to null because it removes the button views they were bound to.
     */
    public Badge badgeInbox = null;
    public Badge badgeSend = null;
    /**
     * Passed to the MessageAdapter constructor; positions reported by the adapter are used
     * directly as indexes into this list, so both must keep the same order and each change here is
     * followed by a notify call.
     */
    public List<EmailMessage> emails = new ArrayList<>();
    public RecyclerView emailsList;
    public ProgressBar progressBar;
    /**
     * Holds the view id of the selected folder button (R.id.btn_inbox, btn_send, btn_draft or
     * btn_trash), not a folder number; it is matched against column 0 of folderButtonConfig and
     * passed as the folder to loadEmails.
     */
    public int currentFolder;
    /**
     * Static and set only by newInstance, so the most recent call sets it for every instance;
     * onScrollUp and onScrollDown call it without a null check.
     */
    private static BaseActivity.ScrollListener scrollListener;
    /**
     * Activity that the fragment registers itself with in onAttach and removes itself from in
     * onDetach.
     */
    private ListenerRegistrar host;
    private RelativeLayout buttonsLayout, contentLayout;
    private MessageAdapter adapter;
    private ActionModeCallback actionModeCallback;
    /**
     * Non-null only while the contextual action bar is open; onDestroyActionMode sets it back to
     * null, which is how beginSelection decides whether to start a new bar.
     */
    private ActionMode actionMode;
    private View rootView;
    /**
     * Dispatches the app's email broadcasts by action string; any broadcast with a non-null
     * action, including the connection action whose branch is empty, ends with both badges being
     * recounted.
     */
    private BroadcastReceiver emailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action is dropped before the badges are touched.
            if (intent.getAction() == null) return;

            if (intent.getAction().equals("com.elvotra.siju.actions.new_email")) {
                Long emailId;
                // A missing EMAIL_ID extra reads as 0.
                emailId = intent.getLongExtra("EMAIL_ID", 0);
                onNewEmailReceived(emailId);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.send_email")) {
                Long emailId;
                emailId = intent.getLongExtra("EMAIL_ID", 0);
                onSentEmailReceived(emailId);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.refresh_email")) {
                Long emailId;
                emailId = intent.getLongExtra("EMAIL_ID", 0);
                // An id of 0 names no single message, so the whole current folder is reloaded from
                // the start instead of one row being updated.
                if (emailId != 0) {
                    // The stored message is read again and populated with its display fields
                    // before refreshEmailItem swaps it in by id.
                    EmailMessage email = EmailMessage.findById(EmailMessage.class, emailId);

                    email.populate(context, AddressFormatter.getInstance(context),
                            AppSettings.getInstance(getActivity()));
                    refreshEmailItem(email);
                } else {
                    loadEmails("", currentFolder, 0, true);
                }
            } else if (intent.getAction().equals("com.elvotra.siju.actions.deleted_email")) {
                // The deleted message is looked up and populated so removeEmailItem can match its
                // row by id.
                EmailMessage email = EmailMessage.findById(EmailMessage.class, intent.getLongExtra("EMAIL_ID", 0));
                email.populate(context, AddressFormatter.getInstance(context),
                        AppSettings.getInstance(getActivity()));
                removeEmailItem(email);
            } else if (intent.getAction().equals("com.elvotra.siju.actions.setting_edit")) {
                // Settings changed: shows or clears the disabled-client notice.
                updateAccountStatus();
            } else if (intent.getAction().equals("delete_all_email_papel")) {
                // Asks the user before removing every loaded email marked as deleted.
                confirmDeleteAll();
                updateAccountStatus();
            } else if (intent.getAction().equals("com.elvotra.siju.actions.notifyConection")) {
            }
            updateInboxBadge();
            updateSendBadge();
        }
    };
    /**
     * Ignored while the email client is disabled in settings. Any open selection is closed first
     * because its positions belong to the old folder's list; the clicked button's id becomes the
     * new folder, the button row is rebuilt to highlight it, and the folder is reloaded from the
     * top.
     */
    View.OnClickListener folderClickListener = view -> {
        if (AppSettings.getInstance(getActivity()).isActivateEmail()) {
            if (actionMode != null) {
                actionMode.finish();
            }
            currentFolder = view.getId();
            setupFolderButtons(currentFolder);
            // Switching folders also clears the app's posted notification.
            NotificationChannelManager.create(getActivity())
                    .dismissNotification(AppSettings.getInstance(getActivity()));
            loadEmails("", currentFolder, 0, true);
        }
    };
    private Context appContext;
    private View connectionStatusView;
    /**
     * Read from the "position" argument, -1 when the key is absent.
     */
    private int position;
    private boolean hasBeenVisibleToUser;

    /**
     * Drag-state listeners for the inbox and sent badges; the bodies are empty, so dragging a
     * badge triggers nothing here.
     */
    private static void onInboxBadgeClick(int count, Badge inbox, View view) {
    }

    private static void onSendBadgeClick(int count, Badge outbox, View view) {
    }

    /**
     * Stores the listener in the static field rather than in the fragment's arguments.
     */
    public static EmailListFragment newInstance(final BaseActivity.ScrollListener scrollListener) {
        EmailListFragment.scrollListener = scrollListener;
        return new EmailListFragment();
    }

    /**
     * Cancelling the empty-trash dialog also ends any open selection.
     */
    private void onDeleteAllCancelled(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Removes any previous empty-state view (found by R.id.empty) before adding a new one, so
     * repeated calls never stack views and show false only clears it. Only the exact search-miss
     * text becomes a centered TextView; for any other string, including an empty one, the string
     * is not displayed and the current folder's placeholder image is shown below the button row
     * instead.
     */
    private void showEmptyState(boolean show, String emptyString) {
        RelativeLayout.LayoutParams layoutParams;
        View view = contentLayout.findViewById(R.id.empty);
        if (view != null) {
            contentLayout.removeView(view);
        }

        if (show) {
            if (!emptyString.equals("No se encontró ningún mensaje")) {
                // Finds the folderButtonConfig row whose column 0 equals the current folder's
                // button id; column 4 of that row holds the placeholder drawable id.
                String[] sFolderBtn = new String[5];
                for (String[] sFb : folderButtonConfig) {
                    if (sFb[0].equals(String.valueOf(currentFolder))) {
                        sFolderBtn = sFb;
                        break;
                    }
                }
                ImageView imageView = new ImageView(getContext());
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setId(R.id.empty);
                int margin = 40;
                layoutParams.setMargins(margin, margin, margin, margin);
                // Placed below the folder button row (rl_btns) so the buttons stay reachable while
                // the list is empty.
                layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_btns);
                imageView.setLayoutParams(layoutParams);
                // The drawable resource id is parsed back from its string form and loaded through
                // Glide with the application context.
                Glide.with(appContext).load(Integer.valueOf(sFolderBtn[4])).centerCrop().into(imageView);
                contentLayout.addView(imageView);
            } else {
                TextView textView = new TextView(getContext());
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setId(R.id.empty);
                if (emptyString.isEmpty())
                    emptyString = "No se encontró ningún mensaje";
                textView.setText(emptyString);
                int margin = 40;
                layoutParams.setMargins(margin, margin, margin, margin);
                // The search-miss text is centered in the content area at 20sp with 40px margins.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                CalligraphyUtils.applyFontToTextView(getContext(), textView, "fonts/MyriadPro-Regular.ttf");
                contentLayout.addView(textView);
            }
        }
    }

    /**
     * Removes every loaded email whose deleted flag is set, shows the empty state when nothing
     * remains, recounts unread mail and then closes any selection.
     */
    private void onDeleteAllConfirmed(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        deleteMarkedEmails();
        if (emails.size() == 0) {
            showEmptyState(true, "");
        }
        updateInboxBadge();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Cancelling a delete also ends the selection.
     */
    private void onDeleteCancelled(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Deletes the selected emails; when the list is then empty the folder is reloaded from the
     * start, so the empty state comes from a fresh load. The buttons are rebuilt so the trash icon
     * reflects whether deleted messages now exist, and new_email is broadcast with id 0, which
     * this fragment's own receiver also gets before recounting both badges.
     */
    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        deleteSelected();
        if (actionMode != null) {
            actionMode.finish();
        }
        if (emails.size() == 0) {
            loadEmails("", currentFolder, 0, true);
        }
        updateInboxBadge();
        setupFolderButtons(currentFolder);
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.actions.new_email");
        intent.putExtra("EMAIL_ID", 0);
        appContext.sendBroadcast(intent);
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Binds a new badge to the inbox button currently inside buttonsLayout, so it only works after
     * setupFolderButtons has added that button.
     */
    private Badge createInboxBadge(int count) {
        return new QBadgeView(getContext())
                .setBadgeNumber(count)
                .setBadgeBackgroundColor(ThemeColors.orange)
                .setBadgeTextSize(7, true)
                .setGravityOffset(20, 2, true)
                .bindTarget(buttonsLayout.findViewById(R.id.btn_inbox))
                .setOnDragStateChangedListener(EmailListFragment::onInboxBadgeClick);
    }

    private Badge createSendBadge(int count) {
        return new QBadgeView(getContext())
                .setBadgeNumber(count)
                .setBadgeBackgroundColor(ThemeColors.orange)
                .setBadgeTextSize(7, true)
                .setGravityOffset(20, 2, true)
                .bindTarget(buttonsLayout.findViewById(R.id.btn_send))
                .setOnDragStateChangedListener(EmailListFragment::onSendBadgeClick);
    }

    /**
     * With email disabled, the disabled notice is passed to showEmptyState and the compose button
     * is hidden; with it enabled, only an existing empty-state view is removed.
     */
    private void updateAccountStatus() {
        if (AppSettings.getInstance(getActivity()).isActivateEmail()) {
            showEmptyState(false, "");
        } else {
            showEmptyState(true, getText(R.string.email_client_not_enabled).toString());
            FloatingActionButton fab = rootView.findViewById(R.id.fab_new_email);
            if (fab != null) {
                // The progress bar is hidden only when the compose button is found in the root
                // view.
                fab.hide();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offset 0 puts the item flush with the top of the list; the layout manager is the
     * LinearLayoutManager set in onViewCreated.
     */
    private void scrollToPosition(final int position) {
        LinearLayoutManager llm = (LinearLayoutManager) emailsList.getLayoutManager();
        llm.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Counts unseen messages through MessagingController. A positive count with email enabled
     * updates the existing badge or creates one; otherwise an existing badge is hidden but kept,
     * so a later positive count reuses it. The long count is cast to int for display.
     */
    private void updateInboxBadge() {
        long unReadMessages = MessagingController.getInstance(getContext(),
                AppSettings.getInstance(getActivity())).countUnseen();
        Log.d(TAG, "setUnReadEmailsBadge " + unReadMessages);
        if (unReadMessages > 0 && AppSettings.getInstance(getActivity()).isActivateEmail()) {
            if (badgeInbox != null) {
                badgeInbox.setBadgeNumber((int) unReadMessages);
            } else {
                badgeInbox = createInboxBadge((int) unReadMessages);
            }
        } else if (badgeInbox != null) {
            Log.d(TAG, "setUnReadEmailsBadge badgeInbox.hide");
            badgeInbox.hide(true);
        }
    }

    /**
     * Opens the contextual action bar only on the first call; later calls just toggle, so
     * selectAll's loop opens one bar and toggles each row in turn.
     */
    private void beginSelection(int position) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }

    /**
     * Same rule as the inbox badge, using the outbox count: a positive count with email enabled
     * shows it on the sent button, otherwise an existing badge is hidden.
     */
    private void updateSendBadge() {
        long unsentMessages = MessagingController.getInstance(getContext(),
                AppSettings.getInstance(getActivity())).countOutbox();

        if (unsentMessages > 0 && AppSettings.getInstance(getActivity()).isActivateEmail()) {
            if (badgeSend != null) {
                badgeSend.setBadgeNumber((int) unsentMessages);
            } else {
                badgeSend = createSendBadge((int) unsentMessages);
            }
        } else if (badgeSend != null) {
            badgeSend.hide(true);
        }
    }

    /**
     * Toggle the selection state of an item.
     * <p>
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * Note that the selection must already be started (actionMode must not be null).
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        // Deselecting the last item closes the bar, and onDestroyActionMode then clears the
        // adapter's selection.
        if (count == 0) {
            actionMode.finish();
        } else {
            ActionModeHelper.updateActionModeTitle(getActivity(), actionMode,
                    String.valueOf(count),
                    AppSettings.getInstance(getActivity()).isDarkTheme());
            // invalidate runs onPrepareActionMode again, so the retry and mark-read items follow
            // the new selection.
            actionMode.invalidate();
        }
    }

    /**
     * Above one selected email, the plural resource text is formatted with the count; a single
     * email gets a fixed sentence instead.
     */
    private void confirmDelete() {
        int count = adapter.getSelectedCount();
        String msg;

        if (count > 1) {
            msg = String.format(getResources().getString(R.string.delete_email_text), String.valueOf(count));
        } else {
            msg = "¿Esta seguro que desea eliminar el correo seleccionado?";
        }

        new MaterialDialog.Builder(getContext())
                .title(R.string.delete)
                .content(msg)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive(this::onDeleteConfirmed)
                .onNegative(this::onDeleteCancelled)
                .show();
    }

    /**
     * Confirming calls onDeleteAllConfirmed; cancelling calls onDeleteAllCancelled, which closes
     * any open selection.
     */
    private void confirmDeleteAll() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete)
                .content(getString(R.string.delete_folder_deleted_text))
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive(this::onDeleteAllConfirmed)
                .onNegative(this::onDeleteAllCancelled)
                .show();
    }

    /**
     * Walks from the end so removing row i does not shift the indexes still to be visited; e.g.
     * with marked rows 1 and 2, row 2 goes first and row 1 keeps its index. Only emails whose
     * deleted flag is set are removed, whatever folder is shown.
     */
    private void deleteMarkedEmails() {
        for (int i = emails.size() - 1; i >= 0; i--) {
            EmailMessage email = emails.get(i);

            if (email.isDeleted()) {
                MessagingController.getInstance(getContext(),
                        AppSettings.getInstance(getActivity()))
                        .deleteMessage(AppSettings.getInstance(getActivity()), email);
                adapter.removeItem(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The selected positions are fetched before finish(), because finishing runs
     * onDestroyActionMode, which clears the adapter's selection.
     */
    private void markSelectedRead() {
        adapter.clearChanges();
        List<Integer> selectedItemPositions;

        selectedItemPositions = adapter.getSelectedPositions();
        if (actionMode != null) {
            actionMode.finish();
        }

        // Each selected email is marked seen in storage and in memory, then its row and both
        // badges are refreshed by refreshEmailItem.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedItemPositions.get(i));
            MessagingController.getInstance(getContext(),
                    AppSettings.getInstance(getActivity()))
                    .applyFlag(AppSettings.getInstance(getActivity()),
                            email.getId(), MessageFlag.SEEN, true);

            email.setSeen(true);
            refreshEmailItem(email);
        }
        // Broadcasts new_email with id 0; this fragment's receiver gets it too and recounts both
        // badges.
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.actions.new_email");
        intent.putExtra("EMAIL_ID", 0);
        appContext.sendBroadcast(intent);
    }

    // Marca los elemntse seleccionados como destacados
    private void flagSelected() {
        // Positions are read before finishing the bar for the same reason as in markSelectedRead.
        adapter.clearChanges();
        List<Integer> selectedItemPositions;

        selectedItemPositions = adapter.getSelectedPositions();
        if (actionMode != null) {
            actionMode.finish();
        }

        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            int selectedPosition = selectedItemPositions.get(i);
            EmailMessage email = emails.get(selectedPosition);
            // Only emails not yet flagged are changed and notified; already flagged ones are left
            // as they are, and the toast is shown either way.
            if (null != email && !email.isFlagged()) {
                email.setFlagged(true);
                emails.set(selectedPosition, email);
                MessagingController.getInstance(getContext(),
                        AppSettings.getInstance(getActivity()))
                        .applyFlag(AppSettings.getInstance(getActivity()),
                                email.getId(), MessageFlag.FLAGGED, true);
                adapter.notifyItemChanged(selectedPosition);
            }
        }
        Toast.makeText(getContext(), "Marcados como destacado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike markSelectedRead this does not finish the bar; onDeleteConfirmed does that
     * afterwards. Walking the positions from the end keeps earlier positions valid when they are
     * in ascending order.
     */
    private void deleteSelected() {
        adapter.clearChanges();
        List<Integer> selectedItemPositions;

        selectedItemPositions = adapter.getSelectedPositions();

        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedItemPositions.get(i));
            MessagingController.getInstance(getContext(),
                    AppSettings.getInstance(getActivity()))
                    .deleteMessage(AppSettings.getInstance(getActivity()), email);
            adapter.removeItem(selectedItemPositions.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * For each selected email: sets folder 2 and saves it, raises ChatActivity.messagesChanged,
     * refreshes its row, then asks MessagingController to send it again. The retry item is offered
     * only when every selected email is in folder 6 (see onPrepareActionMode).
     */
    private void reintentSelected() {
        adapter.clearChanges();
        List<Integer> selectedItemPositions;

        selectedItemPositions = adapter.getSelectedPositions();

        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedItemPositions.get(i));
            email.setFolder(2);
            email.save();
            ChatActivity.messagesChanged = true;

            refreshEmailItem(email);
            MessagingController.getInstance(getContext(),
                    AppSettings.getInstance(getActivity()))
                    .retrySend(AppSettings.getInstance(getActivity()), email);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onComplete() {
    }


    /**
     * A plain tap toggles the flagged state, stores the new value through MessagingController and
     * rebinds the row; only turning the flag on shows a toast.
     */
    @Override
    public void onItemClick(int position) {
        EmailMessage email = emails.get(position);
        if (null != email) {
            boolean flag = !email.isFlagged();
            email.setFlagged(flag);
            emails.set(position, email);
            MessagingController.getInstance(getContext(),
                    AppSettings.getInstance(getActivity()))
                    .applyFlag(AppSettings.getInstance(getActivity()),
                            email.getId(), MessageFlag.FLAGGED, flag);

            adapter.notifyItemChanged(position);
            if (flag) {
                Toast.makeText(getContext(), "Marcado como destacado", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only while the inbox is shown, and only when findById returns a message. The populated
     * email is put at index 0, the list scrolls to the top, the empty state is removed and the
     * list is made visible again in case an empty result had hidden it.
     */
    public void onNewEmailReceived(long emailId) {
        if (currentFolder == R.id.btn_inbox) {
            final EmailMessage newEmail = EmailMessage.findById(EmailMessage.class, emailId);
            if (newEmail != null) {
                newEmail.populate(appContext, AddressFormatter.getInstance(appContext),
                        AppSettings.getInstance(getActivity()));

                emails.add(0, newEmail);
                adapter.notifyItemInserted(0);

                adapter.notifyItemChanged(0);
                LinearLayoutManager layoutManager = (LinearLayoutManager)
                        emailsList.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, 0);
                showEmptyState(false, "");

                adapter.notifyDataSetChanged();
                emailsList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the first loaded entry with the same id (Long ids compared with equals, so boxed
     * values match by value) and rebinds that row; if the id is not loaded the list is left
     * unchanged, but both badges are still recounted.
     */
    public void refreshEmailItem(EmailMessage email) {
        for (int i = 0; i < emails.size(); i++) {
            EmailMessage _email = emails.get(i);
            if (_email.getId().equals(email.getId())) {
                emails.set(i, email);
                adapter.notifyItemChanged(i);
                break;
            }
        }

        updateInboxBadge();
        updateSendBadge();
    }

    @Override
    public void onItemLongClick(EmailMessage email, int position) {
        // A long press starts the selection, or adds to it, at the pressed row.
        beginSelection(position);
    }

    @Override
    public void onEvent(final String query, int flag) {
        Log.d("onTextQuery", query);
        if (flag == 1) {
            loadEmails(query, currentFolder, 0, true);
        }
    }

    /**
     * beforeMessageId 0 with clear true loads the first page; onLastItemBound passes the last
     * shown message's id with clear false so the results are appended. Each callback returns early
     * when getActivity() is null, i.e. the fragment is detached, and otherwise posts its UI work
     * with runOnUiThread.
     */
    public void loadEmails(final String query, final int folder, final long
            beforeMessageId, final boolean clear) {
        MessagingController2.getInstance(appContext,
                AppSettings.getInstance(getActivity()))
                .listLocalMessages(AppSettings.getInstance(getActivity()), query,
                        folder, beforeMessageId, clear, new MessagingController2.MessagingListenerAdapter() {

                            @Override
                            public void onLoadStarted(AppSettings account) {
                                if (null == getActivity()) {
                                    return;
                                }
                                getActivity().runOnUiThread(this::showLoading);
                            }

                            @Override
                            public void onLoadFinished(AppSettings account) {
                                if (null == getActivity()) {
                                    return;
                                }
                                // Hides the progress bar shown in onViewCreated or by showLoading
                                // once the load ends.
                                getActivity().runOnUiThread(this::hideProgress);
                            }

                            @Override
                            public void onMessagesLoaded(AppSettings account,
                                                          final List<EmailMessage>
                                                                  localMessages) {
                                if (null == getActivity()) {
                                    return;
                                }
                                getActivity().runOnUiThread(() -> showResults(clear, localMessages,
                                        query, beforeMessageId));
                            }

                            @Override
                            public void onLoadFailed(AppSettings account,
                                                        Exception exception) {

                            }

                            private void hideProgress() {
                                progressBar.setVisibility(View.GONE);
                            }

                            // An empty result on a cleared load shows the search-miss text when a
                            // query was given and the folder-empty text otherwise, then hides the
                            // list. An empty appended page passes the containsAll check below,
                            // since an empty list is contained in any list, and is ignored.
                            private void showResults(boolean clear, List<EmailMessage> localMessages,
                                                     String query, long beforeMessageId) {
                                if (clear && localMessages.size() == 0) {
                                    if (!query.isEmpty()) {
                                        showEmptyState(true, "No se encontró ningún mensaje");
                                    } else {
                                        showEmptyState(true, getText(R.string.no_email_in_folder).toString());
                                    }
                                    emailsList.setVisibility(View.GONE);
                                    return;
                                }

                                // A paged batch is skipped when every returned email is already
                                // in the list (by EmailMessage.equals), so a repeated page is not added
                                // twice. A batch with even one new email is appended in full.
                                if (clear || !emails.containsAll(localMessages)) {
                                    emailsList.setVisibility(View.VISIBLE);
                                    showEmptyState(false, "");
                                    // A cleared load empties the list and notifies before adding,
                                    // so the range insert below starts at index 0 and the view is
                                    // reset to the top.
                                    if (clear) {
                                        emails.clear();
                                        adapter.notifyDataSetChanged();
                                        scrollToPosition(0);
                                    }

                                    // Rebinds the row of the message the page was requested after;
                                    // the value returned by findPositionById is used directly as
                                    // the range start.
                                    if (!clear) {
                                        adapter.notifyItemRangeChanged(
                                                adapter.findPositionById(beforeMessageId), 1);
                                    }

                                    // New rows are appended and inserted as one range; e.g. 10
                                    // rows shown plus 10 loaded gives size 20, so the insert
                                    // starts at 20 - 10 = 10 with a count of 10.
                                    emails.addAll(localMessages);
                                    adapter.notifyItemRangeInserted(
                                            emails.size() - localMessages.size(),
                                            localMessages.size());
                                }

                            }

                            // Hides the list behind the progress bar only when showProgress is
                            // set.
                            private void showLoading() {
                                if (showProgress) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    emailsList.setVisibility(View.GONE);
                                }
                            }
                        });
    }

    @Override
    public void onLastItemBound() {
        // Paging starts only once at least 10 emails are shown, so a shorter folder never asks for
        // more; the last email's id marks where the next page begins.
        if (emails.size() >= 10) {
            // Tomar el ultimo correo en la lista
            if (emails.size() > 0) {
                Long lastEmailId = emails.get(emails.size() - 1).getId();
                loadEmails("", currentFolder, lastEmailId, false);
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Opening an email first marks it seen in storage and in its row, before leaving the list.
        EmailMessage email = emails.get(position);
        // Marcamos el correo como leído.
        MessagingController.getInstance(getContext(),
                AppSettings.getInstance(getActivity()))
                .applyFlag(AppSettings.getInstance(getActivity()),
                        email.getId(), MessageFlag.SEEN, true);
        email.setSeen(true);

        emails.set(position, email);
        adapter.notifyItemChanged(position);

        // Folder 4 opens the composer on the email; any other folder opens EmailDetailActivity
        // with the email id under EMAIL_SELECT and request code 20.
        if (email.getFolder() != 4) {
            Intent i =
                    new Intent(getActivity(), EmailDetailActivity.class);
            i.putExtra("EMAIL_SELECT", email.getId());
            startActivityForResult(i, 20);
        } else {
            // Si el correo está en carpeta borrador es posible editarlo
            EmailComposer.openDraft(getContext(), email);
        }

    }

    /**
     * Acts only while the sent folder is shown and findById returns a message. The populated email
     * is handed to adapter.addMessage rather than inserted into emails here; the list then scrolls
     * to index 0 and is made visible in case an empty result had hidden it.
     */
    public void onSentEmailReceived(long emailId) {
        if (currentFolder == R.id.btn_send) {
            final EmailMessage newEmail = EmailMessage.findById(EmailMessage.class, emailId);

            if (newEmail != null) {
                newEmail.populate(appContext, AddressFormatter.getInstance(appContext),
                        AppSettings.getInstance(getActivity()));
                adapter.addMessage(newEmail);
                scrollToPosition(0);
                if (emailsList.getVisibility() != View.VISIBLE) {
                    emailsList.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Finds the first row with the same id, removes it through the adapter and from emails,
     * notifies the removal and rebinds the rows from that index on, shows the empty state when
     * nothing is left and recounts unread mail.
     */
    public void removeEmailItem(EmailMessage email) {
        for (int i = 0; i < emails.size(); i++) {

            EmailMessage e1 = emails.get(i);
            if (e1.getId().equals(email.getId())) {
                adapter.removeItem(i);

                emails.remove(email);
                adapter.notifyItemRemoved(i);
                adapter.notifyItemRangeChanged(i, adapter.getItemCount());
                if (emails.size() == 0) {
                    showEmptyState(true, "");
                }
                updateInboxBadge();
                break;
            }
        }
    }

    @Override
    public void onScrollDown() {
        Log.d(TAG, "onScrollUp");
        scrollListener.onScrollDown();
    }

    @Override
    public void onItemSwiped(int position) {
        beginSelection(position);
    }

    @Override
    public void onScrollUp() {
        Log.d(TAG, "onScrollDown");
        scrollListener.onScrollUp();
    }

    /**
     * Rebuilds the button area from scratch: an upper row of four icon buttons and a lower row of
     * four 2dp indicator bars (view_inbox to view_trash), all left INVISIBLE here. The selected
     * folder is shown only by raising its button's alpha from 0.5 to 1. Because removeAllViews
     * drops the views the badges were bound to, both badges are nulled first and recreated at the
     * end.
     */
    public void setupFolderButtons(int selectedButton) {

        buttonsLayout.removeAllViews();
        badgeInbox = badgeSend = null;

        int defaultColor, selectedColor;

        defaultColor = ThemeColors.gray5;
        selectedColor = ThemeColors.white;

        // Every icon is tinted with defaultColor; in the dark theme that colour is the same white
        // used for the bars.
        if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
            defaultColor = selectedColor;
        }

        // Values in dp are turned into pixels with the screen density; e.g. at density 2.0 the
        // 50dp height becomes 100px and the 10dp margin becomes 20px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, appContext.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, appContext.getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40, appContext.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, appContext.getResources().getDisplayMetrics());
        int heightBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, appContext.getResources().getDisplayMetrics());

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                13, appContext.getResources().getDisplayMetrics());
        int topBtn = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, appContext.getResources().getDisplayMetrics());
        boolean isTrashFull;

        // Read before building the buttons so the trash button can show the full-bin icon.
        isTrashFull = MessagingController2.getInstance(appContext,
                AppSettings.getInstance(getActivity()))
                .hasDeletedMessages();

        // Upper row: full width, 50dp tall, centered, with 5dp top padding; it holds the four
        // buttons.
        LinearLayout linearLayout = new LinearLayout(appContext);
        RelativeLayout.LayoutParams paramsRl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(paramsRl);
        linearLayout.setPadding(0, topBtn, 0, 0);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.addView(linearLayout);

        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                48, appContext.getResources().getDisplayMetrics());

        // Lower row: 48dp tall with bottom gravity, added to the same RelativeLayout, so its bars
        // sit under the buttons.
        LinearLayout linearLayout2 = new LinearLayout(appContext);
        RelativeLayout.LayoutParams paramsRl2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        linearLayout2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        linearLayout2.setLayoutParams(paramsRl2);

        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.addView(linearLayout2);

        // Bandeja de entrada
        ImageButton btn = new ImageButton(appContext);
        // Each button is a 50dp square with 10dp side margins, half transparent until it is the
        // selected one.
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                width, width);
        btnLayoutParams.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(btnLayoutParams);
        btn.setAlpha(0.50F);
        btn.setPadding(padding, 0, padding, padding);
        // The icon resource id is parsed from column 2 of folderButtonConfig; rows 0 to 3 are
        // taken in the order inbox, sent, drafts, trash.
        Drawable d = getResources().getDrawable(Integer.valueOf
                (folderButtonConfig[0][2]));

        // mutate() gives this drawable its own state so the tint does not recolour other uses of
        // the same resource; API 21 and later tint through DrawableCompat, older versions use an
        // SRC_IN colour filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = DrawableCompat.wrap(d);
            Drawable unwrapped = d.mutate();
            DrawableCompat.setTint(unwrapped, defaultColor);
        } else {
            d.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        btn.setImageDrawable(d);
        btn.setBackgroundResource(R.drawable.oval_btn_selector);
        // This id is what folderClickListener stores as currentFolder and what badges and
        // highlighting look up.
        btn.setId(R.id.btn_inbox);
        btn.setOnClickListener(folderClickListener);
        linearLayout.addView(btn);

        // Indicator bar for the inbox: 50dp wide, 2dp tall, in the selected colour.
        View view = new View(appContext);
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                height, heightBar);
        viewLayoutParams.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(viewLayoutParams);
        view.setVisibility(View.INVISIBLE);
        view.setId(R.id.view_inbox);
        view.setBackgroundColor(selectedColor);
        linearLayout2.addView(view);

        // Enviados
        btn = new ImageButton(appContext);
        btnLayoutParams = new LinearLayout.LayoutParams(width, width);
        btnLayoutParams.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(btnLayoutParams);
        d = getResources().getDrawable(Integer.valueOf(folderButtonConfig[1][2]));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = DrawableCompat.wrap(d);
            Drawable unwrapped = d.mutate();
            DrawableCompat.setTint(unwrapped, defaultColor);
        } else {
            d.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        btn.setImageDrawable(d);
        btn.setBackgroundResource(R.drawable.oval_btn_selector);
        btn.setId(R.id.btn_send);
        btn.setPadding(padding, 0, padding, padding);
        btn.setAlpha(0.50F);
        btn.setOnClickListener(folderClickListener);
        linearLayout.addView(btn);


        view = new View(appContext);
        viewLayoutParams = new LinearLayout.LayoutParams(height, heightBar);
        viewLayoutParams.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(viewLayoutParams);
        view.setVisibility(View.INVISIBLE);
        view.setBackgroundColor(selectedColor);
        view.setId(R.id.view_send);
        linearLayout2.addView(view);

        // Borradores
        btn = new ImageButton(appContext);
        btnLayoutParams = new LinearLayout.LayoutParams(width, width);
        btnLayoutParams.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(btnLayoutParams);
        d = getResources().getDrawable(Integer.valueOf(folderButtonConfig[2][2]));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = DrawableCompat.wrap(d);
            Drawable unwrapped = d.mutate();
            DrawableCompat.setTint(unwrapped, defaultColor);
        } else {
            d.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        btn.setImageDrawable(d);
        btn.setBackgroundResource(R.drawable.oval_btn_selector);
        btn.setId(R.id.btn_draft);
        btn.setPadding(padding, 0, padding, padding);
        btn.setAlpha(0.50F);
        btn.setOnClickListener(folderClickListener);
        linearLayout.addView(btn);

        view = new View(appContext);
        viewLayoutParams = new LinearLayout.LayoutParams(height, heightBar);
        viewLayoutParams.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(viewLayoutParams);
        view.setVisibility(View.INVISIBLE);
        view.setId(R.id.view_draft);
        view.setBackgroundColor(selectedColor);
        linearLayout2.addView(view);

        // Papelera
        btn = new ImageButton(appContext);
        btnLayoutParams = new LinearLayout.LayoutParams(width, width);
        btnLayoutParams.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(btnLayoutParams);

        // When the trash holds deleted messages the full-bin drawable replaces the icon from the
        // config row.
        if (isTrashFull) {
            d = getResources().getDrawable(R.drawable.siju_icon_correo_papelerafull);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d = DrawableCompat.wrap(d);
                Drawable unwrapped = d.mutate();
                DrawableCompat.setTint(unwrapped, defaultColor);
            } else {
                d.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            d = getResources().getDrawable(Integer.valueOf(folderButtonConfig[3][2]));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d = DrawableCompat.wrap(d);
                Drawable unwrapped = d.mutate();
                DrawableCompat.setTint(unwrapped, defaultColor);
            } else {
                d.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
        }

        btn.setImageDrawable(d);
        btn.setBackgroundResource(R.drawable.oval_btn_selector);
        btn.setId(R.id.btn_trash);
        btn.setPadding(padding, 0, padding, padding);
        btn.setAlpha(0.50F);
        btn.setOnClickListener(folderClickListener);
        linearLayout.addView(btn);

        view = new View(appContext);
        viewLayoutParams = new LinearLayout.LayoutParams(height, heightBar);
        viewLayoutParams.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(viewLayoutParams);
        view.setVisibility(View.INVISIBLE);
        view.setId(R.id.view_trash);
        view.setBackgroundColor(selectedColor);
        linearLayout2.addView(view);

        // selectedButton is a view id; if it matches none of the four buttons, none is
        // highlighted.
        View selectedView = buttonsLayout.findViewById(selectedButton);
        if (selectedView != null) {
            selectedView.setAlpha(1.0F);
        }

        // Badges are created again here because the row they were bound to was removed above.
        updateInboxBadge();
        updateSendBadge();
    }

    @Override
    public void onFirstVisibility() {
        // Badges are refreshed on first visibility only when settings exist, email is enabled and
        // a context is attached.
        if (AppSettings.getInstance(getActivity()) != null) {
            if (AppSettings.getInstance(getActivity()).isActivateEmail()
                    && getContext() != null) {
                updateInboxBadge();
                updateSendBadge();
            }
        }
        super.onFirstVisibility();
    }

    /**
     * Restarts the selection and selects every email in the list.
     */
    public void selectAll() {
        // Finishing first runs onDestroyActionMode, which clears the selection and nulls
        // actionMode, so the loop opens a fresh bar and each toggle turns a row on instead of
        // flipping an already selected one off.
        if (null != actionMode) {
            actionMode.finish();
        }

        for (int i = 0; i < emails.size(); i++) {
            beginSelection(i);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ListenerRegistrar; any other activity fails this cast.
        host = (ListenerRegistrar) context;
        host.register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The receiver is registered on the activity for seven actions here and unregistered in
        // onDestroy. From API 33 a runtime-registered receiver needs an export flag, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        super.onCreate(savedInstanceState);
        appContext = getContext();

        Bundle args = getArguments();
        position = args.getInt("position", -1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.actions.new_email");
        filter.addAction("com.elvotra.siju.actions.send_email");
        filter.addAction("com.elvotra.siju.actions.deleted_email");
        filter.addAction("com.elvotra.siju.actions.refresh_email");
        filter.addAction("com.elvotra.siju.actions.setting_edit");
        filter.addAction("com.elvotra.siju.actions.notifyConection");
        filter.addAction("delete_all_email_papel");
        if (Build.VERSION.SDK_INT >= 33) getActivity().registerReceiver(emailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(emailReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list screen is built in code by ViewFactory; onViewCreated looks up its parts by id.
        rootView = ViewFactory.createEmailsListView(appContext);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(emailReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Guarded because host is only set once onAttach has run.
        if (host != null) {
            host.unregister(this);
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen ends any selection and turns off the full-screen loading state for
        // later loads.
        super.onPause();
        showProgress = false;
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the unread badge is recounted on resume.
        updateInboxBadge();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters: the layouts are bound before setupFolderButtons uses buttonsLayout, and
        // the adapter and layout manager exist before loadEmails delivers results into them. The
        // first load is the inbox from the start.
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        position = args.getInt("position", -1);
        connectionStatusView = view.findViewById(R.id.status_conexion);
        emailsList = view.findViewById(R.id.emails_list);
        progressBar = view.findViewById(R.id.progressBar);
        buttonsLayout = view.findViewById(R.id.rl_btns);
        contentLayout = view.findViewById(R.id.content);
        currentFolder = R.id.btn_inbox;
        setupFolderButtons(currentFolder);

        // Visible until the first load's onLoadFinished hides it.
        progressBar.setVisibility(View.VISIBLE);

        adapter = new MessageAdapter(getActivity(), AppSettings.getInstance(getActivity()),
                emails, emailsList, this);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());

        emailsList.setLayoutManager(llm);
        emailsList.setAdapter(adapter);
        actionModeCallback = new ActionModeCallback();

        // Runs before the first load so a disabled client shows its notice right away.
        updateAccountStatus();
        loadEmails("", currentFolder, 0, true);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(true);

        if (isVisible() && isVisibleToUser && !hasBeenVisibleToUser) {
            hasBeenVisibleToUser = true;
        }
    }

    /**
     * One row per folder: button id, label, icon drawable id, indicator view id and empty-state
     * image drawable id, all stored as strings and parsed back with Integer.valueOf.
     * showEmptyState finds a row by column 0, while setupFolderButtons reads column 2 by row
     * index.
     */
    private static final String[][] folderButtonConfig = {
            {String.valueOf(R.id.btn_inbox), "RECIBIDOS",
                    String.valueOf(R.drawable.siju_icon_correo_entrada_100px),
                    String.valueOf(R.id.view_inbox), String.valueOf(R.drawable.z_no_correo)},
            {String.valueOf(R.id.btn_send), "ENVIADOS",
                    String.valueOf(R.drawable.siju_icon_correo_enviados_100px),
                    String.valueOf(R.id.view_send), String.valueOf(R.drawable.z_no_enviado)},
            {String.valueOf(R.id.btn_draft), "BORRADORES",
                    String.valueOf(R.drawable.siju_icon_correo_borradores_100px),
                    String.valueOf(R.id.view_draft), String.valueOf(R.drawable.z_no_borrador)},
            {String.valueOf(R.id.btn_trash), "PAPELERA",
                    String.valueOf(R.drawable.siju_icon_correo_papelera_100px),
                    String.valueOf(R.id.view_trash), String.valueOf(R.drawable.z_no_papelera)}
    };

    /**
     * Callback used to create and destroy the contextual action bar that is show on long pressing
     * one of the list items.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * Only retry ends the bar at once; delete and delete-all leave it open until their dialog
         * is answered, mark-read and flag finish it themselves, and select-all restarts it. The
         * flag case breaks out and returns false; the other handled items return true.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    confirmDelete();

                    return true;
                case R.id.action_set_read:
                    markSelectedRead();

                    return true;
                case R.id.action_reintent:
                    reintentSelected();
                    mode.finish();

                    return true;
                case R.id.action_delete_all:
                    confirmDeleteAll();

                    return true;
                case R.id.action_set_destacado:
                    flagSelected();
                    break;
                case R.id.action_select_all:
                    selectAll();

                    return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the contextual menu; returning true lets the bar open.
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_mail, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            actionMode = null;

            emailsList.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clearChanges();
                }
            });
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            List<Integer> selectedItemPositions;
            boolean canShowReinternOption = true;
            int defaultColor;

            boolean darkTheme = AppSettings.getInstance(getActivity()).isDarkTheme();

            if (!darkTheme) {
                defaultColor = getResources().getColor(R.color.dark_gray);
            } else {
                defaultColor = ThemeColors.whiteTranslucent60;
            }

            if (currentFolder != R.id.btn_inbox) {
                MenuItem menuItem = menu.findItem(R.id.action_set_read);
                menuItem.setVisible(false);
            }

            MenuItem menuItem = menu.findItem(R.id.action_reintent);
            Drawable drawable = menuItem.getIcon();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable);
                Drawable unwrapped = drawable.mutate();
                DrawableCompat.setTint(unwrapped, defaultColor);
            } else {
                drawable.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            menuItem.setIcon(drawable);

            menuItem = menu.findItem(R.id.action_delete);
            drawable = menuItem.getIcon();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable);
                Drawable unwrapped = drawable.mutate();
                DrawableCompat.setTint(unwrapped, defaultColor);
            } else {
                drawable.mutate().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            }
            menuItem.setIcon(drawable);

            selectedItemPositions = adapter.getSelectedPositions();

            // Chequea para ver si se  puede mostrar el boton de reintentar
            for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                EmailMessage email = emails.get(selectedItemPositions.get(i));

                if (null == email || email.getFolder() != 6) {
                    canShowReinternOption = false;
                    break;
                }
            }

            menuItem = menu.findItem(R.id.action_reintent);
            menuItem.setVisible(canShowReinternOption);

            return false;
        }
    }
}
