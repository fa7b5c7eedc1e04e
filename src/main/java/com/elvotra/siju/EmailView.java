/*
 * Builds the e-mail header in code once inflation ends, then fills it in two stages.
 * displayMessage writes the stored record's subject, addresses, date and star. displayHeader hands
 * the parsed mail to the body MessageView and decides whether the pictures button shows. Click
 * listeners and the attachment callback are kept in fields and read only when used, so they may be
 * set before or after inflation. The header views exist only when the layout holds ll_remitentes,
 * and every display and status call assumes they do.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The outer e-mail view at R.id.message_view: a header built in code inside ll_remitentes
 * (subject, sender, recipients, date, star, "download the rest" and "show pictures" buttons, a
 * progress bar) above the MessageView that shows the body and its attachments.
 */
public class EmailView extends LinearLayout {

    private AttachmentCallback attachmentCallback;
    private View.OnClickListener toggleFlagListener;
    private View.OnClickListener downloadListener;
    private EmailMessage message;
    private MessageView body;
    private LinearLayout headerView;
    private TextView subjectView;
    private TextView fromView;
    private TextView recipientsView;
    private TextView dateView;
    private ImageView flagView;
    private Button downloadButton;
    private Button picturesButton;
    private ProgressBar progressBar;

    public EmailView(Context context) {
        super(context);
    }

    public EmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only direct children are scanned; if several are MessageViews the last one wins, and if
        // none is, body stays null while displayHeader and the pictures button still rely on it.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MessageView) {
                body = (MessageView) getChildAt(i);
            }
        }
        headerView = findViewById(R.id.ll_remitentes);
        if (headerView != null) {
            buildHeader(getContext());
        }
    }

    private void buildHeader(Context context) {
        // Eight density-independent pixels in device pixels, e.g. 16 on a screen of density 2.0.
        int padding = dp(8);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(padding, padding, padding, 0);
        subjectView = new TextView(context);
        subjectView.setId(R.id.email_subject);
        subjectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subjectView.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 gives the subject all the row width left after the fixed 24dp
        // star.
        titleRow.addView(subjectView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        flagView = new ImageView(context);
        flagView.setId(R.id.email_flag);
        flagView.setImageResource(R.drawable.ic_star_border_black_24dp);
        // The listener field is read at click time, so one set after the header is built still
        // applies; with none set the tap is ignored.
        flagView.setOnClickListener(v -> {
            if (toggleFlagListener != null) {
                toggleFlagListener.onClick(v);
            }
        });
        titleRow.addView(flagView, new LayoutParams(dp(24), dp(24)));
        headerView.addView(titleRow);

        // The order of these calls fixes the order of the lines under the title row: sender,
        // recipients, date.
        fromView = addLine(context, R.id.email_from, padding);
        recipientsView = addLine(context, R.id.email_recipients, padding);
        dateView = addLine(context, R.id.email_date, padding);

        downloadButton = new Button(context);
        downloadButton.setId(R.id.email_download_rest);
        downloadButton.setText(R.string.email_download_rest);
        // Hidden until setShowDownloadButtonEmail gets an incomplete message.
        downloadButton.setVisibility(GONE);
        downloadButton.setOnClickListener(v -> {
            if (downloadListener != null) {
                downloadListener.onClick(v);
            }
        });
        headerView.addView(downloadButton);

        picturesButton = new Button(context);
        picturesButton.setId(R.id.email_show_pictures);
        picturesButton.setText(R.string.email_show_pictures);
        picturesButton.setVisibility(GONE);
        picturesButton.setOnClickListener(v -> {
            // The pictures are loaded once on request, so the button hides itself afterwards.
            body.reloadWithPictures();
            picturesButton.setVisibility(GONE);
        });
        headerView.addView(picturesButton);

        // The horizontal style is what makes setMax and setProgress draw a visible bar.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(GONE);
        headerView.addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView addLine(Context context, int id, int padding) {
        TextView line = new TextView(context);
        line.setId(id);
        // The top padding is half the side padding with integer division, e.g. 17 px sides give 8
        // px on top.
        line.setPadding(padding, padding / 2, padding, 0);
        headerView.addView(line);
        return line;
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast truncates, e.g. 24dp at density 1.5 gives 36
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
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

    /** The header from the stored record (populated with the display addresses). */
    public void displayMessage(EmailMessage message, AppSettings account) {
        // Keeping the record lets displayHeader tell that the header has already been filled.
        this.message = message;
        String subject = message.getheader();
        // A null or empty subject shows the general_no_subject text instead.
        subjectView.setText(TextUtils.isEmpty(subject) ? getContext().getString(R.string.general_no_subject) : subject);
        fromView.setText(message.getFrom());
        // CC is appended only when it is non-empty, e.g. To "a@x" and CC "b@x" give "a@x, b@x"
        // inside message_to_fmt.
        recipientsView.setText(getContext().getString(R.string.message_to_fmt,
                TextUtils.isEmpty(message.getCC()) ? message.getTo() : message.getTo() + ", " + message.getCC()));
        // A null or non-positive time shows an empty date line.
        dateView.setText(message.getDateTime() != null && message.getDateTime() > 0
                ? message.getTimeDateSeparator(getContext(), true) : "");
        flagView.setImageResource(message.isFlagged() ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
    }

    /**
     * The parsed mail: its body and attachments go into the MessageView, remote pictures held
     * back until asked for. A header without a parsed message (not downloaded) shows no body.
     */
    public void displayHeader(String accountEmail, MessageViewInfo header) {
        // The parsed message fills the header only if displayMessage has not run yet; the account
        // argument is not read by displayMessage.
        if (header.emailMessage != null && message == null) {
            displayMessage(header.emailMessage, null);
        }
        // A header without a parsed body leaves the MessageView as it is.
        if (header.message == null) {
            return;
        }
        // hideLoading is handed to bindMessage as a callback.
        body.bindMessage(header, this::hideLoading, false, false, attachmentCallback);
        // The button reflects what the body reports right after binding.
        picturesButton.setVisibility(body.hasBlockedPictures() ? VISIBLE : GONE);
    }

    public View getMessageHeaderView() {
        return headerView;
    }

    public void setShowDownloadButtonEmail(EmailMessage message) {
        // A null message also hides the button.
        downloadButton.setVisibility(message != null && message.isMessageIncomplete ? VISIBLE : GONE);
    }

    public void updateProgress(int current, int max) {
        // The maximum is set first because setProgress clamps to the current maximum: with an old
        // maximum of 100, setting 300 before raising the maximum to 500 would show 100.
        progressBar.setMax(max);
        progressBar.setProgress(current);
    }

    public void showLoading() {
        // While the bar runs, the download button is hidden; hideLoading does not show it again.
        downloadButton.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        progressBar.setVisibility(GONE);
    }

    public void refresh() {
        // Only a redraw; no text or image is re-read from the message.
        invalidate();
    }
}
