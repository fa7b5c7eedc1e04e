/*
 * Shows one message: its HTML body in an HtmlWebView, a list of attachment views, and an optional
 * extra-text block, with context menus for phone numbers, email addresses, links and images in the
 * body. onFinishInflate looks up the child views and configures the WebView. bindMessage later
 * fills them: it adds attachment views, decides whether remote pictures may load, and loads the
 * body, calling the caller's listener when the page finishes. A restored SavedState waits in
 * pendingState until the next bindMessage applies it. Image menu actions map a cid: address back
 * to an attachment through the body's BodyInfo and the attachmentsByUri map built by
 * addAttachments.
 */
package com.elvotra.siju;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MessageView extends LinearLayout implements View.OnCreateContextMenuListener, MessageContainerView.Invalidatable {
    /**
     * Set in onFinishInflate; addAttachments inflates attachment_item views with it, so
     * attachments can only be added after inflation.
     */
    private LayoutInflater inflater;

    /**
     * Set by bindMessage before addAttachments, so every AttachmentView it creates gets this
     * callback. The image context menu also uses it to open or save attachments.
     */
    private AttachmentCallback attachmentListener;

    private HtmlWebView contentView;
    private View attachmentsContainer;
    private LinearLayout attachmentsLayout;
    private View unsignedContainer;
    private View unsignedDivider;
    private TextView unsignedText;

    /**
     * The last loaded body and its BodyInfo are kept so reloadContent can load the same body again
     * after the picture setting changes.
     */
    private String currentSource;
    private BodyInfo cidResolver;

    /**
     * State restored before a message was bound; bindMessage consumes it once and clears it.
     */
    private SavedState pendingState;
    /**
     * Set when the body references external images that were neither already allowed nor
     * auto-loaded; callers read it through hasBlockedPictures() and can then call
     * reloadWithPictures.
     */
    private boolean hasBlockedPictures;
    private boolean loadPictures;

    private ClipboardHelper clipboardHelper;

    /**
     * attachmentViews links each text-part attachment to its inflated view. attachmentsByUri maps
     * every added attachment's internalUri to its info and is the lookup table for
     * findAttachmentByCid.
     */
    private Map<AttachmentViewInfo, AttachmentView> attachmentViews = new HashMap<AttachmentViewInfo, AttachmentView>();
    private Map<Uri, AttachmentViewInfo> attachmentsByUri = new HashMap<Uri, AttachmentViewInfo>();

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    interface LoadFinishedListener {
        void onLoadFinished();
    }

    /**
     * Both flags are written as 1 or 0 after the superclass data and read back in the same order
     * by the parcel constructor; the two orders must match.
     */
    private static class SavedState extends BaseSavedState {
        boolean attachmentsVisible;
        boolean picturesLoaded;

        /**
         * Parcelable requires this static CREATOR field so the framework can rebuild the state
         * from a parcel; nothing in the code refers to it directly.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Constructor used to create instances that will be saved.
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor used to re-create the object from a parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            attachmentsVisible = (in.readInt() != 0);
            picturesLoaded = (in.readInt() != 0);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(attachmentsVisible ? 1 : 0);
            dest.writeInt(picturesLoaded ? 1 : 0);
        }
    }

    /**
     * Only cid: URIs can name an attachment. For "cid:part1", the scheme-specific part "part1" is
     * resolved by the BodyInfo to a content Uri, which is then looked up in attachmentsByUri. Any
     * other scheme, or a Uri with no registered attachment, yields null.
     */
    private AttachmentViewInfo findAttachmentByCid(Uri cid) {
        if (!"cid".equals(cid.getScheme())) {
            return null;
        }
        String contentId = cid.getSchemeSpecificPart();
        Uri attachmentUri = cidResolver.resolveContentUri(contentId);
        return attachmentsByUri.get(attachmentUri);
    }

    /**
     * When no installed app can handle the intent, a toast replaces the crash that startActivity
     * would otherwise cause.
     */
    private void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private static void notifyLoadFinished(LoadFinishedListener listener) {
        listener.onLoadFinished();
    }

    /**
     * The source and resolver are stored before loading so that a later reloadContent uses the
     * same body.
     */
    private void loadContent(String text, BodyInfo bodyInfo, HtmlWebView.PageFinishedListener finishedListener) {
        currentSource = text;
        cidResolver = bodyInfo;
        contentView.loadHtml(currentSource, cidResolver, finishedListener);
    }

    /**
     * Item ids 1 to 3 match those added in the EMAIL_TYPE branch: compose through a mailto: URI,
     * show or create a contact, or copy the address. An address that InternetAddress rejects is
     * only logged. Returning true marks the click as handled.
     */
    private boolean handleEmailMenuItem(final String emailAddress, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1: {
                Uri mailtoUri = Uri.parse("mailto:" + emailAddress);
                Intent createMessage = new Intent(Intent.ACTION_VIEW, mailtoUri);
                startActivitySafely(getContext(), createMessage);
                break;
            }
            case 2: {
                ContactManager contactManager = ContactManager.getInstance(getContext());
                try {
                    contactManager.showOrCreateContact(new InternetAddress(emailAddress));
                } catch (AddressException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 3: {
                String label = getContext().getString(R.string.webview_contextmenu_email_clipboard_label);
                clipboardHelper.copyToClipboard(label, emailAddress);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    private boolean shouldLoadPictures() {
        return loadPictures;
    }

    /**
     * The null listener means a reload does not notify bindMessage's LoadFinishedListener a second
     * time.
     */
    private void reloadContent() {
        contentView.loadHtml(currentSource, cidResolver, null);
    }

    /**
     * Blocking network access in the WebView is what stops remote images from loading; the field
     * is updated alongside it so shouldLoadPictures and the saved state match the WebView.
     */
    private void setLoadPictures(boolean enable) {
        contentView.setBlockNetwork(!enable);
        loadPictures = enable;
    }

    public void reloadWithPictures() {
        setLoadPictures(true);
        reloadContent();
    }

    /**
     * Order matters here. The callback is set before addAttachments uses it, and the pending state
     * is applied before the picture check. For example, a restored picturesLoaded of true turns
     * pictures on, so shouldLoadPictures is true and the external-image test is skipped, leaving
     * hasBlockedPictures unchanged.
     */
    public void bindMessage(MessageViewInfo messageInfo,
                            final LoadFinishedListener finishedListener,
                            final boolean autoLoadPictures,
                            boolean emailSharingSendAsEncrypted,
                            AttachmentCallback attachmentCallback) {

        attachmentListener = attachmentCallback;
        addAttachments(messageInfo);
        if (pendingState != null) {
            if (pendingState.picturesLoaded) {
                setLoadPictures(true);
            }
            pendingState = null;
        }


        String text = messageInfo.text;
        // The check runs only for a non-null body whose pictures are still off and that references
        // external images. autoLoadPictures then unblocks the network; otherwise the body loads
        // with images blocked and the flag records this.
        if (text != null && !shouldLoadPictures() && ActionModeHelper.hasExternalImages(text)) {
               if (autoLoadPictures) {
                   setLoadPictures(true);
            } else {
                hasBlockedPictures = true;
             }
        }


        // A missing body is replaced with HTML built from the webview_empty_message string, so the
        // WebView always receives something to load.
        if (text == null) {
            text = HtmlTextConverter.textToHtml(getContext().getString(
                    R.string.webview_empty_message));
        }

        // The listener is called when the WebView reports the page finished, which tells the
        // caller that the body is on screen.
        HtmlWebView.PageFinishedListener pageListener = () -> notifyLoadFinished(finishedListener);

        loadContent(text, messageInfo.bodyInfo, pageListener);



        // The extra-text block appears only for non-empty text; its divider is hidden when
        // emailSharingSendAsEncrypted is true.
        if (!TextUtils.isEmpty(messageInfo.extraText)) {
            unsignedContainer.setVisibility(View.VISIBLE);
            unsignedDivider.setVisibility(emailSharingSendAsEncrypted ? GONE : VISIBLE);
            unsignedText.setText(messageInfo.extraText);
        }
    }

    public boolean hasBlockedPictures() {
        return hasBlockedPictures;
    }

    @Override
    public void invalidateView() {
        // The null check covers calls that arrive before onFinishInflate has found the WebView.
        if(contentView != null) {
            contentView.invalidate();
        }
    }

    /**
     * Both lists register each attachment in attachmentsByUri so the image context menu can find
     * either kind. Text parts skip null entries, are recorded in attachmentViews, and are drawn at
     * half opacity when their content is not available. Regular attachments are only registered
     * and added to the layout.
     */
    public void addAttachments(MessageViewInfo messageInfo) {

        if (messageInfo.textParts != null) {

            for (AttachmentViewInfo attachment : messageInfo.textParts) {
                if (attachment == null) {
                    continue;
                }
                attachmentsByUri.put(attachment.internalUri, attachment);

                // Inflated with attachToRoot false so the layout params come from
                // attachmentsLayout; addView then adds the view to the list.
                AttachmentView attachmentView = (AttachmentView) inflater.inflate(
                        R.layout.attachment_item, attachmentsLayout, false);
                attachmentView.setCallback(attachmentListener);

                attachmentView.setAttachment(attachment);
                attachmentViews.put(attachment, attachmentView);

                if (!attachment.isContentAvailable()) {
                    attachmentView.setAlpha(0.5f);
                }
                attachmentsLayout.addView(attachmentView);
            }
        }


        if (messageInfo.attachments != null) {

            for (AttachmentViewInfo attachment : messageInfo.attachments) {

                attachmentsByUri.put(attachment.internalUri, attachment);

                // Inflate the attachment view ...
                AttachmentView attachmentView = (AttachmentView) inflater.inflate(
                        R.layout.attachment_item, attachmentsLayout, false);
                attachmentView.setCallback(attachmentListener);

                attachmentView.setAttachment(attachment);

                attachmentsLayout.addView(attachmentView);


            }
        }
    }


    /**
     * Registered on contentView in onFinishInflate, so v is always that WebView. The hit-test type
     * picks the menu: each handled type sets a header and adds items with ids 1 to 3, whose
     * listener switches on those ids. Unhandled types get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu);
        WebView webview = (WebView) v;
        final WebView.HitTestResult hit = webview.getHitTestResult();

        // With no hit-test result there is nothing to act on, so no menu entries are added.
        if (hit == null){
        return;}

        int hitTestResultType = hit.getType();

        MenuItem.OnMenuItemClickListener itemListener = null;
        Context context = getContext();
        switch (hitTestResultType) {
            case WebView.HitTestResult.PHONE_TYPE: {
                // For a phone hit the extra is the number: item 1 dials through a tel: URI, item 2
                // creates a contact, and item 3 copies it under the phone clipboard label.
                final String phone = hit.getExtra();
                itemListener = menuItem -> {
                    switch (menuItem.getItemId()) {
                            case 1: {
                                Uri callUri = Uri.parse("tel:" + phone);
                                Intent intent = new Intent(Intent.ACTION_VIEW, callUri);
                                startActivitySafely(getContext(), intent);
                                break;
                            }
                            case 2: {
                                ContactManager.getInstance(getContext()).createContact(phone);
                                break;
                            }
                            case 3: {
                                String label = getContext().getString(R.string.webview_contextmenu_phone_clipboard_label);
                                clipboardHelper.copyToClipboard(label, phone);
                                break;
                            }
                            default: {
                               break;
                            }
                        }
                    return true;
                };

                menu.setHeaderTitle(phone);
                menu.add(0, 1, 0,
                        context.getString(R.string.webview_contextmenu_phone_call_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 2, 1,
                        context.getString(R.string.webview_contextmenu_phone_save_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 3, 2,
                        context.getString(R.string.webview_contextmenu_phone_copy_action)).setOnMenuItemClickListener(itemListener);
                break;
            }

            case WebView.HitTestResult.EMAIL_TYPE: {

                String email = hit.getExtra();
                itemListener = menuItem -> handleEmailMenuItem(email,menuItem );

                menu.setHeaderTitle(email);
                menu.add(0, 1, 0,
                        context.getString(R.string.webview_contextmenu_email_send_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 2, 1,
                        context.getString(R.string.webview_contextmenu_email_save_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 3, 2,
                        context.getString(R.string.webview_contextmenu_email_copy_action)).setOnMenuItemClickListener(itemListener);
                break;
            }

            case WebView.HitTestResult.SRC_ANCHOR_TYPE: {
                // For a link the extra is its URL: item 1 opens it with ACTION_VIEW, item 2 shares
                // it as plain text through ACTION_SEND, and item 3 copies it under a fixed label.
                final String url = hit.getExtra();
                itemListener = new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivitySafely(getContext(), openBrowser);
                                return true;
                            }
                            case 2: {
                                Intent shareLink = new Intent(Intent.ACTION_SEND);
                                shareLink.setType("text/plain");
                                shareLink.putExtra(Intent.EXTRA_TEXT, url);
                                startActivitySafely(getContext(), shareLink);
                                return true;
                            }
                            case 3: {
                                clipboardHelper.copyToClipboard("Enlace", url);
                                return true;
                            }
                        }
                        return true;
                    }
                };
                menu.setHeaderTitle(url);
                menu.add(0, 1, 0, context.getString(R.string.webview_contextmenu_link_view_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 2, 1, context.getString(R.string.webview_contextmenu_link_share_action)).setOnMenuItemClickListener(itemListener);
                menu.add(0, 3, 2, context.getString(R.string.webview_contextmenu_link_copy_action)).setOnMenuItemClickListener(itemListener);
                break;
            }
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                // The extra is the image's address. When it is a cid: reference to a known
                // attachment, view and save go through attachmentListener. Otherwise the address
                // is opened with ACTION_VIEW, downloaded by SaveImageTask, or copied.
                final Uri contentUri = Uri.parse(hit.getExtra());
                if (contentUri == null) {
                    return;
                }

                AttachmentViewInfo attachmentFound = findAttachmentByCid(contentUri);
                // Final copies let the anonymous listener capture the lookup result.
                final AttachmentViewInfo attachument = attachmentFound;
                final boolean attached = (attachmentFound != null);

                itemListener = new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                if (attached) {
                                    attachmentListener.openAttachment(attachument);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                                    startActivitySafely(getContext(), intent);
                                }
                                break;
                            }
                            case 2: {
                                if (attached) {
                                    attachmentListener.downloadAttachment(attachument);
                                } else {
                                    new SaveImageTask(getContext()).execute(contentUri.toString());
                                }
                                break;
                            }
                            case 3: {
                                String label = getContext().getString(
                                        R.string.webview_contextmenu_image_clipboard_label
                                );
                                clipboardHelper.copyToClipboard(label, contentUri.toString());
                            }
                        }
                        return true;
                    }
                };

                // An attachment image gets the generic image title; a remote image shows its
                // address as the header.
                menu.setHeaderTitle(attached ? context.getString(R.string.webview_contextmenu_image_title)
                        : contentUri.toString()
                );

                menu.add(0, 1, 0,
                        context.getString(R.string.webview_contextmenu_image_view_action)).
                        setOnMenuItemClickListener(itemListener);

                // The second item reads as save for an attachment and as download for a remote
                // image. The copy item is added only for remote images, so case 3 runs only when
                // attached is false.
                int downLabelRes = attached ? R.string.webview_contextmenu_image_save_action
                        : R.string.webview_contextmenu_image_download_action;
                menu.add(0, 2, 1, context.getString(downLabelRes)).setOnMenuItemClickListener(itemListener);
                if (!attached) {
                    menu.add(0, 3, 2,
                            context.getString(R.string.webview_contextmenu_image_copy_action)).
                    setOnMenuItemClickListener(itemListener);
                }
                break;
            }

            default: {
                break;
            }
        }
    }


    /**
     * Runs once the XML children exist; every child view is looked up here, so bindMessage,
     * addAttachments and the context menu all depend on this having run.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        contentView = findViewById(R.id.message_content);

        // configure is skipped when the view is rendered in the layout editor.
        if (!isInEditMode()) {
            // In normal use the WebView is configured before any content is loaded into it.
            contentView.configure();
        }

        // This registration is what makes a long press on the body call onCreateContextMenu.
        contentView.setOnCreateContextMenuListener(this);
        contentView.setVisibility(View.VISIBLE);

        attachmentsContainer = findViewById(R.id.attachments_container);

        attachmentsLayout = findViewById(R.id.attachments);


        unsignedContainer = findViewById(R.id.message_unsigned_container);
        unsignedDivider = findViewById(R.id.message_unsigned_divider);
        unsignedText = findViewById(R.id.message_unsigned_text);

        // Pictures start off, as configure() left the WebView's network blocked.
        loadPictures = false;

        Context context = getContext();
        // The inflater and clipboard helper are created once here and shared by addAttachments and
        // every copy action.
        inflater = LayoutInflater.from(context);
        clipboardHelper = ClipboardHelper.create(context);

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState is passed to super unchanged. Otherwise super gets the
        // wrapped state, and this view's flags wait in pendingState because the message may not be
        // bound yet.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        pendingState = savedState;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // attachmentsVisible is read from the container's visibility and is false before
        // inflation; picturesLoaded copies loadPictures so a restored view can reload pictures
        // without asking again.
        SavedState savedState = new SavedState(superState);
        savedState.attachmentsVisible = (attachmentsContainer != null
                && attachmentsContainer.getVisibility() == View.VISIBLE);
        savedState.picturesLoaded = loadPictures;
        return savedState;
    }
}
