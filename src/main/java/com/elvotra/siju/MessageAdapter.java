/*
 * Shows email messages in a RecyclerView; a null entry in the list becomes an indeterminate
 * progress row. Each bind rebuilds a message row in a fixed order: subject, sender, shadow, time,
 * then click handling. The sender step looks up the name view that the subject step created. The
 * click step looks up the favourite button that the time step created. Row colour comes from a
 * selection map keyed by position. User actions and scroll direction are passed to a
 * MessageActionListener. Status icons are tinted once with the theme's primary colour before any
 * row is bound.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.stickers.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * View type for a real message; getItemViewType returns it for every non-null list entry.
     */
    private final int itemViewType = 1;
    /**
     * View type for the loading row, returned for null entries in the message list.
     */
    private final int progressViewType = 0;
    private Context context;
    /**
     * Held by plain assignment, so addMessage and removeItem change the caller's list directly.
     */
    private List<EmailMessage> messages;
    /**
     * Positions of selected rows. A key exists only while its row is selected, because deselecting
     * deletes it. Keys are adapter positions, not message ids, so inserting or removing messages
     * does not move them.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Set and deleted alongside selectedItems on each toggle, but cleared as a whole only by
     * clearChanges, not by clearSelection.
     */
    private SparseBooleanArray changedItems;
    private Drawable checkIcon, pendingIcon, reportIcon, forwardIcon, replyIcon, favoriteIcon;
    private AppSettings settings;
    private MessageActionListener listener;
    /**
     * Read from settings once in the constructor, so a later change to the setting is not seen by
     * this adapter instance.
     */
    private boolean previewEnabled;
    AddressFormatter addressFormatter = null;

    public MessageAdapter(
            Context context,
            AppSettings settings,
            List<EmailMessage> messages, RecyclerView recyclerView, MessageActionListener listener) {

        this.context = context;
        this.messages = messages;
        this.listener = listener;
        this.settings = settings;
        this.previewEnabled = settings.isActivatePreviewEmailList();
        this.addressFormatter = AddressFormatter.getInstance(context);
        selectedItems = new SparseBooleanArray();
        changedItems = new SparseBooleanArray();

        // Must run before any row is bound, since bindTimeColumn reads the tinted drawables.
        loadDrawables();

        // add scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any dy that is not positive counts as scrolling up. For example, dy = 12 calls
                // onScrollDown, while dy = 0 or dy = -5 calls onScrollUp.
                if (dy > 0)
                    listener.onScrollDown();
                else
                    listener.onScrollUp();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty and yields 0 rows.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position){
        // Row ids are message ids; findPositionById does the reverse lookup by scanning the list.
        return messages.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot stands for the loading row; any non-null message uses the message row
        // layout.
        return messages.get(position) != null ? itemViewType : progressViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof MessageViewHolder) {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            final EmailMessage message = messages.get(position);

            // The order of these calls matters. bindSenderColumn finds the name view that
            // bindSubjectColumn creates, and bindClickListeners finds the favourite button that
            // bindTimeColumn creates. If they were reordered, those lookups would hit stale views
            // from a recycled row or get null on a fresh holder.
            bindSubjectColumn(message, viewHolder, position, settings.isDarkTheme());
            bindSenderColumn(message, viewHolder, position);
            bindShadow(viewHolder, position);
            bindTimeColumn(message, viewHolder);
            bindClickListeners(message, viewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == progressViewType) {
            // Inflated with the parent but not attached, so the progress layout's XML layout
            // params are resolved against the RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            return new ProgressViewHolder(view);
        } else if (viewType == itemViewType) {
            // Inflated with no parent, so the row's root XML layout params are not resolved
            // against the RecyclerView.
            View view = View.inflate(parent.getContext(), R.layout.list_item_row, null);
            return new MessageViewHolder(view);
        } else {
            // Reached only for a view type other than the two that getItemViewType returns.
            return null;
        }
    }

    /**
     * Handler for the favourite button. It does nothing when there is no listener or when the
     * holder no longer has an adapter position.
     */
    private void onItemClick(int p, View v) {
        if (listener != null && p != RecyclerView.NO_POSITION)
            listener.onItemClick(p);
    }

    /**
     * The listener is told first and the row is redrawn after, so a selection change made by the
     * listener shows in the colour from getRowColor.
     */
    private void onRowClick(int p, final MessageViewHolder holder, View v) {
        if (p == RecyclerView.NO_POSITION) return;
        listener.onItemSelected(p);
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * INVISIBLE rather than GONE keeps the 16dp slots, so the icon column does not shift between
     * answered and unanswered messages.
     */
    private void bindStatusIcons(ImageView replyIcon, ImageView forwardIcon, EmailMessage email) {
        if (email.isAnswered()) {
            replyIcon.setVisibility(View.VISIBLE);
        } else {
            replyIcon.setVisibility(View.INVISIBLE);
        }

        if (email.isForwarded()) {
            forwardIcon.setVisibility(View.VISIBLE);
        } else {
            forwardIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void bindAttachmentIcon(ImageView attachment, EmailMessage email) {

        // Only the first local attachment decides the icon; a message with several shows the MIME
        // icon of that first one.
        AttachmentViewInfo attachmentViewInfo = email.getFirstLocalAttachment();
        if (attachmentViewInfo != null) {
            attachment.setVisibility(View.VISIBLE);
            int attachIconResource = FileNameUtils.getMimeIconResource(attachmentViewInfo.mimeType);
            attachment.setImageResource(attachIconResource);

            // Folder 1 holds received mail; dim attachments not yet downloaded
            if (!attachmentViewInfo.isContentAvailable() && email.getFolder() == 1) {
                attachment.setAlpha(0.5f);
            } else {
                attachment.setAlpha(1f);
            }

        } else {
            // GONE removes the slot, so rows without attachments lose the icon's width and margin.
            attachment.setVisibility(View.GONE);
        }
    }
    //region Display Binding Methods

    private void bindTimeColumn(EmailMessage email, final MessageViewHolder viewHolder) {

        // 5dp is converted to pixels and truncated; at density 2.0 this gives 10px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        // Holders are recycled, so the column is emptied and rebuilt on every bind. Without this,
        // views from earlier messages would pile up.
        viewHolder.timeLayout.removeAllViews();

        LinearLayout linearContentLayout = new LinearLayout(context);
        linearContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearContentLayout.setOrientation(LinearLayout.VERTICAL);
        linearContentLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        viewHolder.timeLayout.addView(linearContentLayout);

        TextView timeTextView = new TextView(context);
        timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeTextView.setSingleLine(true);
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeTextView.setId(R.id.time);
        CalligraphyUtils.applyFontToTextView(context, timeTextView, "fonts/MyriadPro-Regular.ttf");

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(0, 0, 0, margin);
        timeTextView.setLayoutParams(textLayoutParams);
        linearContentLayout.addView(timeTextView);


        LinearLayout linearIconLayout = new LinearLayout(context);
        linearIconLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearIconLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearIconLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        linearContentLayout.addView(linearIconLayout);

        ImageView statusIcon = new ImageView(context);

        // 16dp for the status, reply and forward icons and 40dp for the favourite button, each
        // truncated to whole pixels.
        int statusSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        int favoriteButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int favoriteButtonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(statusSize, statusSize);
        statusLayoutParams.gravity = Gravity.CENTER;
        statusIcon.setLayoutParams(statusLayoutParams);
        statusIcon.setId(R.id.icon_status);
        linearIconLayout.addView(statusIcon);
        // Status icon depends on the message's folder
        if (email.getFolder() == 4) {
            // Folder 4 clears the image and background and hides the icon. Folders 2, 3 and 6 show
            // the pending, check and report drawables tinted in loadDrawables. Any other folder,
            // including 1, shows no status icon.
            statusIcon.setImageDrawable(null);
            statusIcon.setBackground(null);
            statusIcon.setVisibility(View.INVISIBLE);
        } else if (email.getFolder() == 2) {

            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(pendingIcon);

        } else if (email.getFolder() == 3) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(checkIcon);

        } else if (email.getFolder() == 6) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(reportIcon);

        } else {
            statusIcon.setVisibility(View.INVISIBLE);
            statusIcon.setImageDrawable(null);
        }


        // Stacks the reply icon above the forward icon, beside the status icon.
        LinearLayout linearSignatureLayout = new LinearLayout(context);
        linearSignatureLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearSignatureLayout.setOrientation(LinearLayout.VERTICAL);
        linearSignatureLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        linearIconLayout.addView(linearSignatureLayout);

        // Add the Reply Icon
        //region Reply Icon
        ImageView replyIcon = new ImageView(context);
        LinearLayout.LayoutParams replayLayoutParams = new LinearLayout.LayoutParams(statusSize, statusSize);
        replayLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        replyIcon.setLayoutParams(replayLayoutParams);
        replyIcon.setId(R.id.icon_reply);
        // this.replyIcon is the tinted drawable field; the local replyIcon is the new view that
        // displays it. The forward icon follows the same pattern.
        replyIcon.setImageDrawable(this.replyIcon);
        linearSignatureLayout.addView(replyIcon);
        //endregion

        // Add the Forward Icon
        //region Forward Icon
        ImageView forwardIcon = new ImageView(context);
        LinearLayout.LayoutParams forwardLayoutParams = new LinearLayout.LayoutParams(statusSize, statusSize);
        forwardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        forwardIcon.setId(R.id.icon_forward);
        forwardIcon.setLayoutParams(forwardLayoutParams);
        forwardIcon.setImageDrawable(this.forwardIcon);
        linearSignatureLayout.addView(forwardIcon);
        //endregion

        ImageButton favButton = new ImageButton(context);
        // bindClickListeners later finds this button by R.id.icon_favorite inside timeLayout.
        LinearLayout.LayoutParams favLayoutParams = new LinearLayout.LayoutParams(favoriteButtonSize, favoriteButtonSize);
        favLayoutParams.gravity = Gravity.CENTER;
        favButton.setId(R.id.icon_favorite);
        favButton.setLayoutParams(favLayoutParams);

        favButton.setBackgroundResource(R.drawable.oval_btn_selector);
        // The filled or outlined star chosen from isFlagged just below replaces this drawable.
        favButton.setImageDrawable(this.favoriteIcon);
        linearIconLayout.addView(favButton);

        // Update Favorite Button State
        favButton.setImageResource(email.isFlagged() ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);

        // Visibility of the reply and forward icons follows the message's answered and forwarded
        // flags.
        bindStatusIcons(replyIcon, forwardIcon, email);

        int imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        // The attachment view comes from the inflated row and is not rebuilt, so its params are
        // reset on each bind: a 20dp square with a 5dp right margin.
        ImageView attachment = viewHolder.attachmentView;
        int attachmentSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams attachmentParams = new LinearLayout.LayoutParams(attachmentSize, attachmentSize);
        attachmentParams.setMargins(0, 0, imageMargin, 0);
        attachmentParams.gravity = Gravity.CENTER;
        attachment.setLayoutParams(attachmentParams);
        attachment.setScaleType(ImageView.ScaleType.CENTER_CROP);

        bindAttachmentIcon(viewHolder.attachmentView, email);

        // Formats email.date relative to the current time using the platform DateUtils.
        CharSequence time = DateUtils.getRelativeTimeSpanString(context, email.date);

        String contactName = ChatUtils.sanitizeName(context, time.toString());
        timeTextView.setText(ChatUtils.highlightTextWithStyle(context, ThemeColors.primary, contactName, time.toString(), false));
        timeTextView.setVisibility(View.VISIBLE);
        // Unread mail in folder 1 gets a bold time in the primary colour; every other case is
        // normal weight in dark gray.
        if (!email.isSeen() && email.getFolder() == 1) {
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        } else {
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.NORMAL);
        }

        // The font is applied first and the style after it, because applying the font sets a new
        // typeface that would drop the bold.
        if (!email.isSeen() && email.getFolder() == 1) {
            CalligraphyUtils.applyFontToTextView(context, timeTextView, "fonts/MyriadPro-Regular.ttf");
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
            timeTextView.setTextColor(ThemeColors.primary);
        } else {
            CalligraphyUtils.applyFontToTextView(context, timeTextView, "fonts/MyriadPro-Regular.ttf");
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.NORMAL);
            timeTextView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        }

    }

    private void bindSenderColumn(final EmailMessage email, MessageViewHolder viewHolder, int p) {

        // Without a matched contact, the photo id is empty and the name comes from the message
        // itself.
        String id = (email.contact == null) ? "" : email.contact.getPhotoUri();

        String name = (email.contact == null) ? email.getDisplayName().toString() : email.contact.getDisplayName();

        // The cast needs icon_front to sit in a LinearLayout in the row layout; otherwise it
        // throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.frontLayout.getLayoutParams();

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        // 10dp on the left and right of the avatar, which is 20px each at density 2.0.
        layoutParams.setMargins(margin, 0, margin, 0);
        viewHolder.frontLayout.setLayoutParams(layoutParams);
        // ProfileHeader is given frontLayout, the row colour and whether position p is selected.
        // The name view found afterwards is the one bindSubjectColumn created, so its text becomes
        // the contact's name when a contact exists.
        ProfileHeader.AvatarSize normalSize = ProfileHeader.AvatarSize.MEDIUM;

        //view action mode selection - initial state
        ProfileHeader header = new ProfileHeader(context,settings, id, 0, email.displayName.toString(), normalSize, email.fromForDisplay.toString(), viewHolder.frontLayout, getRowColor(p), selectedItems.get(p, false), null);

        ((EmojiTextView)viewHolder.itemView.findViewById(R.id.name)).setText(name);
    }


    private void bindSubjectColumn(EmailMessage email, final MessageViewHolder holder, int p, Boolean isDarkTheme) {


        // Emptied on each bind so a recycled row does not keep the previous message's name,
        // subject and preview views.
        holder.bodyLayout.removeAllViews();

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        holder.bodyLayout.addView(linearLayout);
        EmojiTextView nameTextView = new EmojiTextView(context);

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The name gets a fixed 180dp width; longer text is cut by the marquee ellipsize.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());

        textLayoutParams.setMargins(0, 0, 0, margin);
        // bindSenderColumn later finds this view by R.id.name and may overwrite the text set
        // below.
        nameTextView.setId(R.id.name);
        nameTextView.setLayoutParams(textLayoutParams);
        nameTextView.setSingleLine(true);
        nameTextView.setWidth(width);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        linearLayout.addView(nameTextView);

        EmojiTextView subjectTextView = new EmojiTextView(context);
        RelativeLayout.LayoutParams subjectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        subjectLayoutParams.setMargins(0, 0, 0, margin);
        subjectTextView.setId(R.id.subject);
        subjectLayoutParams.addRule(RelativeLayout.BELOW, R.id.name);
        subjectLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        subjectTextView.setLayoutParams(subjectLayoutParams);
        subjectTextView.setSingleLine(true);
        subjectTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subjectTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        linearLayout.addView(subjectTextView);

        nameTextView.setText(email.getDisplayName());

        // A null or empty header shows fixed placeholder text instead of a blank line.
        String subject = (email.getheader() == null || email.getheader().isEmpty()) ? "Sin Asunto" : email.getheader();
        subjectTextView.setText(subject);


        // Add a Preview Text
        EmojiTextView previewTextView = new EmojiTextView(context);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        previewTextView.setId(R.id.name);
        subjectLayoutParams.addRule(RelativeLayout.BELOW, R.id.subject);
        previewTextView.setLayoutParams(previewLayoutParams);
        previewTextView.setSingleLine(true);

        // This final id replaces the R.id.name set earlier, so nameTextView is the only view in
        // this column that keeps that id.
        previewTextView.setId(R.id.lastmessage);
        previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The preview colour follows the theme and does not change with read state.
        previewTextView.setTextColor(isDarkTheme ? ThemeColors.whiteTranslucent60 : ThemeColors.midGray97);
        previewTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        linearLayout.addView(previewTextView);

        // Bold unread messages
        if(!email.isSeen() && email.getFolder() == 1) {
            // Read state matters only in folder 1. Unread messages there get a bold name, subject
            // and preview plus stronger colours, while messages in any other folder use normal
            // weight.
            subjectTextView.setTypeface(previewTextView.getTypeface(), Typeface.BOLD);
            previewTextView.setTypeface(previewTextView.getTypeface(), Typeface.BOLD);
            nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.BOLD);

            subjectTextView.setTextColor(isDarkTheme ? ThemeColors.white : ThemeColors.softBlack);
            nameTextView.setTextColor(isDarkTheme ? ThemeColors.whiteTranslucent85 : ThemeColors.nearBlack);
        } else{
            subjectTextView.setTypeface(subjectTextView.getTypeface(), Typeface.NORMAL);
            previewTextView.setTypeface(previewTextView.getTypeface(), Typeface.NORMAL);
            nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.NORMAL);

            // The name colour is the same in both branches; only weight and subject colour depend
            // on read state.
            nameTextView.setTextColor(isDarkTheme ? ThemeColors.whiteTranslucent85 : ThemeColors.nearBlack);
            subjectTextView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

        }

        if ( previewEnabled )
        {
            // Emptiness is checked on mPreviewText, but the text shown when it is present comes
            // from getPreviewContent.
            String content = (email.mPreviewText == null || email.mPreviewText.isEmpty()) ? "Sin Contenido" : email.getPreviewContent();


            // Text longer than 82 characters is cut to its first 79, and 82 or fewer stay whole.
            // For example, a 100-char preview becomes 79 chars and an 82-char one is kept; trim
            // then drops whitespace at the edges.
            if ( content.length() > 82 ){
                content = content.substring(0, 79);
            }

            previewTextView.setText(content.trim());
            previewTextView.setVisibility(View.VISIBLE);

            // With a preview, the row container is fixed at 75dp (150px at density 2.0); without
            // one, the container matches its parent.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            holder.containerLayout.setLayoutParams(layoutParams);
        }
        else
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.containerLayout.setLayoutParams(layoutParams);

            previewTextView.setVisibility(View.GONE);
        }

    }
    //endregion

    //region Helper Methods
    private void bindShadow(MessageViewHolder viewHolder, int p) {
        // Finds any shadow view left by an earlier bind of this recycled holder and removes it
        // first, so each bind leaves exactly one.
        View shadowLayout = viewHolder.contentItemLayout.findViewById(R.id.shadow);

        if (shadowLayout != null) {
            viewHolder.contentItemLayout.removeView(shadowLayout);
        }

        int color = getRowColor(p);

        shadowLayout = new View(context);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        shadowLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        shadowLayout.setId(R.id.shadow);
        // Inserted at index 0, ahead of the row content. It is 1dp tall and invisible, so it takes
        // space without drawing.
        viewHolder.contentItemLayout.addView(shadowLayout, 0);

        shadowLayout.setVisibility(View.INVISIBLE);

        // The rounded rectangle filled with getRowColor is how selection shows on the row.
        // setCornerRadius takes pixels, so 16 is not scaled by density.
        GradientDrawable rectShape = new GradientDrawable();
        rectShape.setShape(GradientDrawable.RECTANGLE);
        rectShape.setColor(color);
        rectShape.setCornerRadius(16);
        viewHolder.backgroundLayout.setBackground(rectShape);
    }

    private boolean onItemLongClick(EmailMessage messageEntity, int p, View v) {
        // Returns true even without a position, so the long press is always consumed and no click
        // follows it.
        if (p == RecyclerView.NO_POSITION) return true;
        listener.onItemLongClick(messageEntity, p);
        // Haptic feedback fires only after the listener has been notified for a valid position.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }

    /**
     * Taps on the avatar area go to the listener's swipe handler.
     */
    private void onDeleteClick(int p, View v) {
        if (p == RecyclerView.NO_POSITION) return;
        listener.onItemSwiped(p);
    }


    /**
     * In the light theme, a selected row is gray8 and others white; in the dark theme, selected is
     * black2 and others softBlack. The same colour feeds both the avatar and the row background.
     */
    public int getRowColor(int position) {
        if (!settings.isDarkTheme()) {
            return (selectedItems.get(position, false)) ? ThemeColors.gray8 : ThemeColors.white;
        } else {
            return (selectedItems.get(position, false)) ? ThemeColors.black2 : ThemeColors.softBlack;
        }
    }

    /**
     * Listeners read the holder's current adapter position when they fire.
     */
    private void bindClickListeners(final EmailMessage messageEntity, final MessageViewHolder viewHolder, final int p) {
        viewHolder.frontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick(viewHolder.getAdapterPosition(), v);
            }
        });

        viewHolder.contentItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(viewHolder.getAdapterPosition(), viewHolder, v);
            }
        });

        viewHolder.contentItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // messageEntity is captured at bind time, while the position is read when the
                // press happens.
                return onItemLongClick(messageEntity, viewHolder.getAdapterPosition(), v);
            }
        });

        // Fires on every bind of the final list index as a message row; with 20 entries, that is p
        // = 19. If a null progress row is last, it is bound by the other branch, so this does not
        // fire.
        if (p == messages.size() - 1 && listener != null) {
            listener.onLastItemBound();
        }

        // Found inside timeLayout, where bindTimeColumn created it earlier in this same bind.
        ImageButton favButton = viewHolder.timeLayout.findViewById(R.id.icon_favorite);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(viewHolder.getAdapterPosition(), v);
            }
        });

    }

    /**
     * Linear scan comparing ids; when no message has the id, 0 is returned.
     */
    public int findPositionById(long id) {
        for (int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i).getId() == id)
            {
                return i;
            }
        }

        return 0;
    }
    //endregion

    //region Load Drawable
    public void loadDrawables() {
        // Each drawable is mutated before tinting, so the tint stays on this instance and is not
        // shared through the resource's common state. API 21+ wraps and tints through
        // DrawableCompat; older versions get the same look from an SRC_IN colour filter.
        // favoriteIcon is left untinted.
        int primary = ThemeColors.primary;
        int coral = ThemeColors.coral;

        reportIcon = ContextCompat.getDrawable(context, R.drawable.siju_icon_denunciar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            reportIcon = DrawableCompat.wrap(reportIcon);
            DrawableCompat.setTint(reportIcon.mutate(), primary);
        } else {
            reportIcon.mutate().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }

        pendingIcon = ContextCompat.getDrawable(context, R.drawable.ic_query_builder_black_24dp);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pendingIcon = DrawableCompat.wrap(pendingIcon);
            DrawableCompat.setTint(pendingIcon.mutate(), primary);
        } else {
            pendingIcon.mutate().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }

        checkIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomita_100px);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            checkIcon = DrawableCompat.wrap(checkIcon);
            DrawableCompat.setTint(checkIcon.mutate(), primary);
        } else {
            checkIcon.mutate().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }

        forwardIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_correo_flechaenviar_100px);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            forwardIcon = DrawableCompat.wrap(forwardIcon);
            DrawableCompat.setTint(forwardIcon.mutate(), primary);
        } else {
            forwardIcon.mutate().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }

        replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_correo_flecharesponder_100px);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            replyIcon = DrawableCompat.wrap(replyIcon);
            DrawableCompat.setTint(replyIcon.mutate(), primary);
        } else {
            replyIcon.mutate().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }

        // Favorite
        favoriteIcon = ContextCompat.getDrawable(context, R.drawable.siju_fav);
    }
    //endregion

    //region Item and Selection Methods
    public void addMessage(EmailMessage messageEntity) {
        // Messages equal to one already in the list are ignored, and a new one goes to the top.
        // Selection keys are not shifted, so they keep pointing at old positions.
        if (!messages.contains(messageEntity)) {
            messages.add(0, messageEntity);
            notifyItemInserted(0);
            notifyItemChanged(0);
        }
    }

    public int getSelectedCount() {
        // Counts keys; deselected rows are deleted rather than set false, so this equals the
        // number of selected rows.
        return selectedItems.size();
    }

    void toggleSelection(int p) {

        // Row p is added to or deleted from both maps, then only that row is rebound so its colour
        // changes.
        if (selectedItems.get(p, false)) {
            selectedItems.delete(p);
            changedItems.delete(p);
        } else {
            selectedItems.put(p, true);
            changedItems.put(p, true);
        }

        notifyItemChanged(p);
    }

    void clearChanges() {
        // Only the change map is emptied; selectedItems and the displayed rows are untouched.
        changedItems.clear();
    }

    void removeItem(int p) {
        // Removes from the list without notifying the adapter, so the caller must send the
        // matching notify call. Selection keys are not shifted.
        messages.remove(p);
    }

    void clearSelection() {
        // Rebinds every row so all selection colours are reset; changedItems is left as is.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order;
        // selecting 5 then 2 returns [2, 5].
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++)
            items.add(selectedItems.keyAt(i));
        return items;
    }
    //endregion

    //region Progress View Holder
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
    //endregion

    //region Message View Holder
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views from list_item_row that the bind methods fill. timeLayout and bodyLayout are
         * emptied and rebuilt on each bind, while attachmentView is reused.
         */
        final LinearLayout contentItemLayout;
        final RelativeLayout frontLayout;
        final LinearLayout timeLayout;
        final LinearLayout bodyLayout;
        final LinearLayout containerLayout;
        final ImageView attachmentView;
        final LinearLayout backgroundLayout;

        public MessageViewHolder(View v) {
            super(v);

            contentItemLayout = v.findViewById(R.id.content_item);
            frontLayout = v.findViewById(R.id.icon_front);
            timeLayout = v.findViewById(R.id.ll_time);
            bodyLayout = v.findViewById(R.id.ll_content);
            containerLayout = v.findViewById(R.id.ll_container);
            attachmentView = v.findViewById(R.id.attachment);
            backgroundLayout = v.findViewById(R.id.background_item);
        }
    }
    //endregion

    //region Interface MessageActionListener
    public interface MessageActionListener {
        /**
         * Called when a row's favourite button is tapped, with the row's current position.
         */
        void onItemClick(int p);

        void onItemLongClick(EmailMessage messageEntity, int p);

        /**
         * Called on a plain tap of the row content; the adapter then redraws that row.
         */
        void onItemSelected(int position);

        /**
         * Called when the avatar area of a row is tapped.
         */
        void onItemSwiped(int position);

        void onScrollDown();

        void onScrollUp();

        /**
         * Called each time the last list index is bound as a message row.
         */
        void onLastItemBound();
    }
    //endregion
}
