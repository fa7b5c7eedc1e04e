/*
 * Shows one email message and the actions on it. onCreate builds the view and both toolbars,
 * creates a MessageLoader and asks it to load the id from the "EMAIL_SELECT" intent extra. Loader
 * callbacks fill messageHeader first and message later, and the reply, forward, flag and delete
 * handlers read those two fields, so each handler checks them for null. Attachment actions store
 * the chosen attachment in a field and hand it to a new AttachmentHandler. A file-picker result
 * returns through onActivityResult with request code 3, which uses that stored attachment.
 */
package com.elvotra.siju;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;

public class EmailDetailActivity extends MainActivity implements AttachmentCallback
{
    /**
     * Created in onCreate after the view exists. onDestroy detaches it on a configuration change
     * and destroys it otherwise.
     */
    private MessageLoader loader;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * thread that created the activity. postToUi and removeProgressDialog use it.
     */
    private Handler handler = new Handler();
    private EmailMessage message;
    /**
     * Set by both header callbacks. Reply, reply-all and forward only proceed when its message is
     * non-null.
     */
    private MessageViewInfo messageHeader;
    private ImageView flagIcon;
    private EmailView messageView;
    private Context context;
    private MessagingController repository;
    private LinearLayout recipientsLayout;
    /**
     * The last attachment passed to openAttachment, downloadAttachment or pickFile.
     * onActivityResult saves this one when the picker returns, so it must be set before the picker
     * opens.
     */
    private AttachmentViewInfo attachment;
    private DownloadManager downloadManager;
    private boolean created = false;

    /**
     * The dialog text is filled with the count "1". Confirming runs deleteMessage, which also
     * closes the screen; cancelling only dismisses the dialog.
     */
    private void confirmDelete(final EmailMessage message)
    {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this).title(R.string.delete).content(getString(R.string.delete_email_text, "1")).positiveText(R.string.OK).negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> deleteMessage(message, dialog, which))
                .onNegative((dialog, which) -> dismissDialog(dialog, which)).show();
    }

    private static void dismissDialog(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which)
    {
        dialog.dismiss();
    }

    /**
     * Redraws the current message and shows the loading state with progress 3 of 100 before asking
     * the loader for the full message. The downloaded body comes back through onMessageLoaded.
     */
    private void onDownloadClicked(View v)
    {
        bindMessage(message);
        messageView.refresh();
        messageView.updateProgress(3, 100);
        messageView.showLoading();
        loader.downloadFullMessage();
    }

    /**
     * Forwards only once the loaded header carries a message. An incomplete message gets a
     * "download first" toast, and any other state gets the loading-error toast.
     */
    private void onForwardClicked(View v)
    {

        if (this.messageHeader != null && this.messageHeader.message != null)
            EmailComposer.forward(this, message);
        else if (this.message != null && this.message.isMessageIncomplete)
            Toast.makeText(this.context, R.string.no_reply_message_no_download, Toast.LENGTH_LONG).show();
        else Toast.makeText(this.context, R.string.status_loading_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Follows the same three cases as onReplyClicked, but passes true so all recipients are
     * included.
     */
    private void onReplyAllClicked(View v)
    {
        if (this.messageHeader != null && this.messageHeader.message != null)
            EmailComposer.reply(this, message, true);
        else if (this.message != null && this.message.isMessageIncomplete)
            Toast.makeText(this.context, R.string.no_reply_message_no_download, Toast.LENGTH_LONG).show();
        else Toast.makeText(this.context, R.string.status_loading_error, Toast.LENGTH_LONG).show();
    }

    private void requestDelete()
    {
        if (message != null) confirmDelete(message);
    }

    private void onExitClicked(View v)
    {
        onBackPressed();
    }

    /**
     * Called from the delete menu item. When message is still null, requestDelete does nothing, so
     * no dialog appears.
     */
    public void checkPermissions()
    {
        // Flagged messages are not deleted
        if (message == null || !message.isFlagged())
            requestDelete();
    }

    /**
     * Dismisses the dialog, deletes the message through MessagingController, then finishes the
     * activity so the deleted message is no longer shown.
     */
    private void deleteMessage(EmailMessage message, com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which)
    {
        dialog.dismiss();
        MessagingController.getInstance(this, AppSettings.getInstance(this)).deleteMessage(AppSettings.getInstance(this), message);
        this.finish();
    }

    /**
     * Rebuilds the bottom bar inside messageView's bottom_toolbar. removeAllViews runs first, so a
     * repeated call does not stack a second row. The row holds three buttons of weight 1 in a
     * weight sum of 3, so each takes a third of the width. Icons and text use one theme-dependent
     * color.
     */
    private void setupBottomToolbar()
    {
        int color;
        if (!AppSettings.getInstance(this).isDarkTheme())
            color = ThemeColors.gray5;
        else color = ThemeColors.whiteTranslucent60;

        RelativeLayout parentLayout = messageView.findViewById(R.id.bottom_toolbar);
        parentLayout.removeAllViews();
        // Converts 8dp and 100dp to pixels for the current screen. At density 2.0 this gives 16 px
        // of padding and a 200 px row.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.context.getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(this.context);
        layout.setId(R.id.preview_control_panel);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setWeightSum(3);
        layout.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layout.setLayoutParams(params);
        parentLayout.addView(layout);

        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_siju_icon_correo_flecharesponder_100px);
        // On Lollipop and later the icon is wrapped and tinted; older versions use an SRC_IN color
        // filter. mutate() keeps the tint from changing other users of the same drawable resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        else drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        Drawable drawable2 = this.getResources().getDrawable(R.drawable.ic_siju_icon_correo_flecharesponderall_100px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable2 = DrawableCompat.wrap(drawable2);
            DrawableCompat.setTint(drawable2.mutate(), color);
        }
        else drawable2.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        Drawable drawable3 = this.getResources().getDrawable(R.drawable.ic_siju_icon_correo_flechaenviar_100px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable3 = DrawableCompat.wrap(drawable3);
            DrawableCompat.setTint(drawable3.mutate(), color);
        }
        else drawable3.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        Button replyButton = new Button(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconEmailStyle), null, 0);
        // Width 0 with weight 1 lets the weight alone decide the width. The same pattern is used
        // for all three buttons.
        LinearLayout.LayoutParams paramsReply = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        replyButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        replyButton.setText(this.getText(R.string.Reply));
        replyButton.setTextColor(color);
        replyButton.setPadding(padding, padding, padding, padding);
        replyButton.setCompoundDrawablePadding(padding);
        replyButton.setLayoutParams(paramsReply);
        layout.addView(replyButton);

        Button replyAllButton = new Button(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconEmailStyle), null, 0);
        LinearLayout.LayoutParams paramsReplyAll = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        replyAllButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
        replyAllButton.setCompoundDrawablePadding(padding);
        replyAllButton.setText(this.getString(R.string.ReplyAll));
        replyAllButton.setTextColor(color);
        replyAllButton.setLayoutParams(paramsReplyAll);
        replyAllButton.setPadding(padding, padding, padding, padding);
        layout.addView(replyAllButton);

        Button forwardButton = new Button(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconEmailStyle), null, 0);
        LinearLayout.LayoutParams paramsForward = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        forwardButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable3, null, null);
        forwardButton.setCompoundDrawablePadding(padding);
        forwardButton.setLayoutParams(paramsForward);
        forwardButton.setText(this.getString(R.string.Reenviar));
        forwardButton.setTextColor(color);
        forwardButton.setPadding(padding, padding, padding, padding);
        layout.addView(forwardButton);

        // The star is looked up in the activity layout, not in the bottom bar. It must exist
        // before its click listener is attached.
        this.flagIcon = this.findViewById(R.id.flagged);

        flagIcon.setOnClickListener(this::onFlagClicked);
        replyButton.setOnClickListener(this::onReplyClicked);
        replyAllButton.setOnClickListener(this::onReplyAllClicked);
        forwardButton.setOnClickListener(this::onForwardClicked);
    }

    /**
     * Inverts the flag, swaps the star icon and saves the message locally. Unlike toggleFlag, it
     * does not call repository.applyFlag. With no message loaded it returns before save.
     */
    private void onFlagClicked(View v)
    {
        if (message != null && message.isFlagged())
        {
            flagIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
            message.setFlagged(false);
        }
        else if (message != null)
        {
            message.setFlagged(true);
            flagIcon.setImageResource(R.drawable.ic_star_black_24dp);
        }
        else return;

        message.save();
    }

    private void onReplyClicked(View v)
    {
        if (this.messageHeader != null && this.messageHeader.message != null)
            EmailComposer.reply(this, message, false);
        else if (this.message != null && this.message.isMessageIncomplete)
            Toast.makeText(this.context, R.string.no_reply_message_no_download, Toast.LENGTH_LONG).show();
        else Toast.makeText(this.context, R.string.status_loading_error, Toast.LENGTH_LONG).show();
    }

    private AttachmentHandler createAttachmentHandler(final AttachmentViewInfo attachmentInfo)
    {
        return new AttachmentHandler(repository, downloadManager, this, attachmentInfo);
    }

    /**
     * Displays the message with the current settings, then passes the computed subject on to
     * onStringReceived.
     */
    private void bindMessage(EmailMessage message)
    {
        this.messageView.displayMessage(message, AppSettings.getInstance(this));
        this.onStringReceived(this.getSubject(message));
    }

    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().getDecorView();
        // The guard keeps hideSoftInputFromWindow from running when the window has no decor view.
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    private void onStringReceived(String subject)
    {
    }

    /**
     * TextUtils.isEmpty covers both null and "", so either header falls back to the general
     * no-subject string.
     */
    private String getSubject(EmailMessage message)
    {
        String subject = message.getheader();
        return TextUtils.isEmpty(subject) ? getString(R.string.general_no_subject) : subject;
    }

    /**
     * Hides the soft keyboard, then shows the header together with the account email from
     * AppSettings.
     */
    private void showHeader(MessageViewInfo messageHeader)
    {
        this.hideKeyboard();
        this.messageView.displayHeader(AppSettings.getInstance(this).getEmail(), messageHeader);
        this.messageView.getMessageHeaderView();
    }

    private void loadEmail(String id)
    {
        loader.load(id, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_email_detail);
        this.context = this;

        this.repository = MessagingController.getInstance(this, AppSettings.getInstance(this));
        this.downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        this.messageView = this.findViewById(R.id.message_view);

        messageView.setAttachmentCallback(this);
        recipientsLayout = messageView.findViewById(R.id.ll_remitentes);

        if (AppSettings.getInstance(this).getThemeStyle() == R.style.AppThemeLight)
            recipientsLayout.setBackgroundColor(ThemeColors.gray8Alt);
        else recipientsLayout.setBackgroundColor(ThemeColors.darkSlate);

        // Dismisses this app's pending mail notification now that a message is being opened.
        NotificationChannelManager.create(this).dismissNotification(AppSettings.getInstance(this));

        loader = new MessageLoader(this, this.getLoaderManager(), this.getFragmentManager(), loaderCallback);
        created = true;
        messageView.setOnToggleFlagClickListener(this::onToggleFlagClicked);
        messageView.setOnDownloadButtonClickListener(this::onDownloadClicked);
        setupToolbar();
        setupBottomToolbar();

        // When the extra is missing, getLongExtra returns 0, so the loader is asked for id "0".
        this.loadEmail(String.valueOf(this.getIntent().getLongExtra("EMAIL_SELECT", 0L)));

    }

    private void onToggleFlagClicked(View v)
    {
        this.toggleFlag();
    }

    /**
     * Computes the new state once, so the repository and the local message get the same value. It
     * then redisplays the message so the view shows the change.
     */
    public void toggleFlag()
    {

        if (message != null)
        {
            boolean newState = !message.isFlagged();
            repository.applyFlag(AppSettings.getInstance(this), message.getId(), MessageFlag.FLAGGED, newState);
            message.setFlagged(newState);
            messageView.displayMessage(message, AppSettings.getInstance(this));
        }
    }

    /**
     * The menu can be built before the message loads. In that case mark_as_read stays visible,
     * because it is hidden only when a loaded message has a folder other than 1. item_2 is always
     * hidden. The delete and mark_as_read icons get the same theme tint as the bottom bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_email, menu);

        if (message != null && this.message.getFolder() != 1)
            menu.findItem(R.id.mark_as_read).setVisible(false);

        menu.findItem(R.id.item_2).setVisible(false);

        int color;
        if (!AppSettings.getInstance(this).isDarkTheme())
            color = this.getResources().getColor(R.color.dark_gray);
        else
            color = ThemeColors.whiteTranslucent60;

        MenuItem item = menu.findItem(R.id.delete);
        Drawable drawable = item.getIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        else drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        item.setIcon(drawable);

        MenuItem item2 = menu.findItem(R.id.mark_as_read);
        Drawable drawable2 = item2.getIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable2 = DrawableCompat.wrap(drawable2);
            DrawableCompat.setTint(drawable2.mutate(), color);
        }
        else drawable2.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        item2.setIcon(drawable2);

        return true;
    }

    /**
     * Only successful results are handled. Code 3 is the request code pickFile passes to
     * FilePicker, and the returned URI path is saved from the attachment stored earlier.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK) return;
        switch (requestCode)
        {

            case 3:
                if (data != null)
                {
                    Uri uri = (Uri) data.getData();
                    if (uri != null)
                    {
                        String path = uri.getPath();
                        if (path != null)
                            this.createAttachmentHandler(attachment).saveTo(path);
                    }
                }
                break;
        }
    }

    /**
     * Each case breaks out of the switch, and the method always returns whatever the superclass
     * returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.navigateUpTo(new Intent(this, SubscriptionActivity.class));
                break;
            case R.id.delete:
                checkPermissions();
                break;
            case R.id.mark_as_read:
                // The item is visible before the message has loaded
                if (message == null)
                    break;

                // The argument reads isSeen before setSeen flips it, so the server flag and the
                // local flag get the same new value. Contacts are then synced and the screen is
                // closed.
                MessagingController.getInstance(this, AppSettings.getInstance(this)).applyFlag(AppSettings.getInstance(this), message.getId(), MessageFlag.SEEN, !message.isSeen());
                message.setSeen(!message.isSeen());
                ContactSyncer contactSyncer = new ContactSyncer();
                contactSyncer.sync(this, message);
                this.onBackPressed();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onDestroy runs first; the loader is then detached or destroyed depending on
     * isChangingConfigurations.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (isChangingConfigurations()) loader.detach();
        else loader.destroy();
    }

    /**
     * Stores the attachment before opening it, so a later picker result still refers to it.
     */
    @Override
    public void openAttachment(AttachmentViewInfo attachmentInfo)
    {
        attachment = attachmentInfo;
        this.createAttachmentHandler(attachmentInfo).open();
    }

    /**
     * Stores the attachment in the same way, then starts the download through a new handler.
     */
    @Override
    public void downloadAttachment(AttachmentViewInfo attachmentInfo)
    {
        attachment = attachmentInfo;
        this.createAttachmentHandler(attachmentInfo).download();
    }

    public void postToUi(Runnable runnable)
    {
        handler.post(runnable);
    }

    /**
     * The removal is posted through handler rather than run directly, so it goes onto the
     * activity's thread whatever thread calls this method.
     */
    public void removeProgressDialog()
    {

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EmailDetailActivity.this.removeDialog(R.id.dialog_attachment_progress);
            }
        });
    }

    /**
     * Passes request code 3 to the picker, matching onActivityResult. The callback saves directly
     * to the picked name, and cancelling does nothing.
     */
    @Override
    public void pickFile(final AttachmentViewInfo attachmentInfo)
    {
        attachment = attachmentInfo;
        FilePicker.getInstance().show(this, null, 3, new FilePicker.FilePickerCallback()
        {
            @Override
            public void onPickCancelled()
            {

            }

            @Override
            public void onFilePicked(String fileName)
            {

                EmailDetailActivity.this.createAttachmentHandler(attachmentInfo).saveTo(fileName);
            }
        });
    }

    /**
     * Clears the title and gives recipientsLayout its theme background. It makes the toolbar the
     * action bar with an up arrow, and its navigation click goes back.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        if (!AppSettings.getInstance(this).isDarkTheme())
            recipientsLayout.setBackgroundColor(ThemeColors.white);
        else recipientsLayout.setBackgroundColor(ThemeColors.softBlack);

        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(this::onExitClicked);

        AppBarLayout appbar = findViewById(R.id.app_bar);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            int currentOffset = 0;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i)
            {
                // i is 0 when the bar is fully expanded and grows negative as it collapses.
                // Negating it and capping at 255 keeps it within the drawable alpha range. For
                // example, i = -100 gives alpha 100, and i = -400 gives 255.
                currentOffset = -i;

                if (currentOffset > 255)
                    currentOffset = 255;

                toolbar.getBackground().setAlpha(currentOffset);
                toolbar.setAlpha(currentOffset);
            }
        });
    }

    /**
     * Assigned during construction, before onCreate sets context and messageView. Those fields are
     * used only when the loader calls back.
     */
    private MessageLoader.LoaderCallback loaderCallback = new MessageLoader.LoaderCallback()
    {
        @Override
        public void onLoadError()
        {
            Toast.makeText(context, R.string.status_loading_error, Toast.LENGTH_LONG).show();
        }

        // Hides the loading indicator, then posts the toast with runOnUiThread.
        @Override
        public void onNetworkError()
        {
            messageView.hideLoading();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, R.string.status_network_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void showInvalidIdError()
        {
            Toast.makeText(context, R.string.status_invalid_id_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onInvalidId()
        {
            runOnUiThread(() -> showInvalidIdError());
        }

        // Stores the header that the reply and forward checks read, then shows it. onHeaderLoaded
        // does the same.
        @Override
        public void onHeaderReady(MessageViewInfo header)
        {
            EmailDetailActivity.this.messageHeader = header;
            EmailDetailActivity.this.showHeader(header);
        }

        @Override
        public void onHeaderLoaded(MessageViewInfo header)
        {
            EmailDetailActivity.this.messageHeader = header;
            EmailDetailActivity.this.showHeader(header);
        }

        // Stores and populates the message before binding it, so the view gets formatted
        // addresses. If the message is still incomplete, the download button is shown so the user
        // can fetch the full body through onDownloadClicked.
        @Override
        public void onMessageLoaded(EmailMessage message)
        {
            EmailDetailActivity.this.message = message;
            EmailDetailActivity.this.message.populate(context, AddressFormatter.getInstance(context), AppSettings.getInstance(context));
            EmailDetailActivity.this.bindMessage(message);

            messageView.refresh();
            // Sets the progress to the same 3 of 100 value that onDownloadClicked sets before a
            // download.
            updateProgress(3, 100);
            if (EmailDetailActivity.this.message == null || EmailDetailActivity.this.message.isMessageIncomplete)
            {
                messageView.setShowDownloadButtonEmail(message);
            }
        }


        public void updateProgress(final int current, final int max)
        {
            EmailDetailActivity.this.messageView.updateProgress(current, max);
        }
    };
}
