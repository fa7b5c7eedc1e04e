package com.elvotra.siju;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** The outer e-mail view at R.id.message_view; its issue builds the content, here it keeps what the screen hands it. */
public class MessageView2 extends LinearLayout {

    private AttachmentCallback attachmentCallback;
    private View.OnClickListener toggleFlagListener;
    private View.OnClickListener downloadListener;
    private EmailMessage message;
    private AppSettings account;
    private String accountEmail;
    private MessageViewInfo header;
    private EmailMessage downloadButtonEmail;
    private View headerView;
    private boolean loading;
    private int progress;
    private int progressMax;

    public MessageView2(Context context) {
        super(context);
    }

    public MessageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttachmentCallback(AttachmentCallback callback) {
        this.attachmentCallback = callback;
    }

    public void setOnToggleFlagClickListener(View.OnClickListener listener) {
        this.toggleFlagListener = listener;
    }

    public void setOnDownloadButtonClickListener(View.OnClickListener listener) {
        this.downloadListener = listener;
    }

    public void displayMessage(EmailMessage message, AppSettings account) {
        this.message = message;
        this.account = account;
    }

    public void displayHeader(String accountEmail, MessageViewInfo header) {
        this.accountEmail = accountEmail;
        this.header = header;
    }

    /** The header view, once the e-mail detail issue builds one; null until then. */
    public View getMessageHeaderView() {
        return headerView;
    }

    public void setShowDownloadButtonEmail(EmailMessage message) {
        this.downloadButtonEmail = message;
    }

    public void updateProgress(int current, int max) {
        this.progress = current;
        this.progressMax = max;
    }

    public void showLoading() {
        this.loading = true;
    }

    public void hideLoading() {
        this.loading = false;
    }

    public void refresh() {
        invalidate();
    }
}
