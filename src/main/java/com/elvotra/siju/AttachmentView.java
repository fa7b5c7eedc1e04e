/*
 * Displays one attachment as a row with its name, size, type icon or thumbnail and a download
 * button, and forwards taps to an AttachmentCallback. setAttachment stores the AttachmentViewInfo
 * and binds the child views at once, so the layout's children must already exist when it is
 * called. setCallback must be called before the user can tap, because the click handlers call the
 * callback directly.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;

public class AttachmentView extends FrameLayout
        implements View.OnClickListener, View.OnLongClickListener {

    private AttachmentViewInfo   attachment;
    private AttachmentCallback callback;
    private ImageButton downloadButton;

    public AttachmentView(Context context) {
        super(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fills the child views from attachment and registers this view as click and long-click
     * listener on both the content area and the download button.
     */
    private void bindViews() {
        downloadButton = findViewById(R.id.download);
        RelativeLayout content = findViewById(R.id.content);
        AppSettings mAccount=AppSettings.getInstance(getContext());
        int colorp=mAccount.getThemeColor();
        Drawable sendIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_flechadownload_300px);


        // On Lollipop and later the icon is tinted through DrawableCompat. On older versions
        // mutate() gives the icon its own state before the colour filter is applied, so other
        // users of the same drawable resource are not recoloured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(sendIcon, colorp);
        }else{
            sendIcon.mutate().setColorFilter(colorp, PorterDuff.Mode.SRC_IN);
        }
        downloadButton.setImageDrawable(sendIcon);
        downloadButton.setBackgroundResource(R.drawable.oval_btn_selector);

        // The download button is hidden for sizes above 134217728 or when the content is not
        // available. Its listeners are still set, but a view that is gone receives no taps.
        if (attachment.size > 134217728L || !attachment.isContentAvailable()) {
            downloadButton.setVisibility(View.GONE);
        }
        downloadButton.setOnClickListener(this);
        downloadButton.setOnLongClickListener(this);
        content.setOnClickListener(this);
        content.setOnLongClickListener(this);

        ((TextView) findViewById(R.id.attachment_name)).setText(attachment.displayName);
        ((ImageView) findViewById(R.id.attachment_icon)).setImageResource(FileNameUtils.getIconRes(attachment.mimeType));
        setAttachmentSize(attachment.size);

        // Thumbnail loading needs the content, so unavailable attachments keep the type icon set
        // just above.
        if (attachment.isContentAvailable()) loadThumbnail();

    }


    private void notifyOpen() {
        callback.openAttachment(attachment);
    }

    private void notifyDownload() {
        callback.downloadAttachment(attachment);
    }

    /**
     * A size of -1 is shown as empty text rather than formatted.
     */
    private void setAttachmentSize(long size) {
        ((TextView) findViewById(R.id.attachment_info)).setText(size == -1 ? "" : FileSizes.formatFileSize(getContext(), size));
    }


    /**
     * Loads internalUri into the icon view with Glide, center-cropped, and shows the type icon
     * until the image arrives.
     */
    public void loadThumbnail() {
        ImageView iv = findViewById(R.id.attachment_icon);
        int defaultIconResId = FileNameUtils.getIconRes(attachment.mimeType);
        Glide.with(getContext())
                .load(attachment.internalUri)
                .placeholder(defaultIconResId)
                .centerCrop()
                .into(iv);
    }


    public AttachmentViewInfo getAttachment() {
        return attachment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.content:
                notifyOpen();
                break;
            case R.id.download:
                notifyDownload();
                break;
        }
    }

    /**
     * Only the download button consumes a long press; returning false for the content area leaves
     * the press unhandled.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.download:
                notifyDownload();
                return true;
            default:
                return false;
        }
    }

    public void setAttachment(AttachmentViewInfo attachment) {
        this.attachment = attachment;
        bindViews();
    }

    public void setCallback(AttachmentCallback callback) {
        this.callback = callback;
    }

}
