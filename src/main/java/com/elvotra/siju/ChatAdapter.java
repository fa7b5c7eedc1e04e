/*
 * Turns a list of chat messages into RecyclerView rows. The message type number selects a row
 * class, and each row class draws its own bubble, text, media, file or contact content on top of a
 * shared base binding. That base binding runs first in every row and handles avatar placement,
 * grouping of consecutive messages from one sender, the selection overlay and the reply preview.
 * The row then adds its date header, time label and delivery icon through helper methods on the
 * adapter. State shared by all rows lives on the adapter: the message list, the two selection
 * sets, the settings object, the listeners, and the ticker of whichever voice row is playing.
 */
package com.elvotra.siju;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.content.Language;
import com.elvotra.siju.Post.PostRepository;
import com.elvotra.siju.Post.PostResultsAdapter;
import com.elvotra.siju.optionchatactivity.AutoFitEditText;
import com.elvotra.siju.stickers.Sticker;
import com.elvotra.siju.stickers.emoji.EmojiTextView;
import com.elvotra.siju.stickers.util.StickerLookup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * RecyclerView adapter for a chat. Each message's type picks its view holder, and a holder binds
 * by reading messages at its position. Selection state is kept per adapter position.
 */
public class ChatAdapter extends RecyclerView.Adapter {
    /**
     * Tag for the debug lines written when voice rows are refreshed, when a GIF path is loaded and
     * when a sticker icon is chosen.
     */
    private static final String LOG_TAG = "dl";

    static {
        // Runs once when the class is first loaded. If the library cannot be found, the class
        // fails to load with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Every bind reads this list by position. The date headers and sender grouping both compare a
     * row with the element just before it, so the list must be kept in the order the rows appear
     * on screen.
     */
    private final List<ChatMessage> messages;
    private final Context context;
    private final int roomType;
    boolean isGroup;
    ItemListAdapter.OnItemClickListener actionCallback;
    /**
     * Handed to each PostResultsAdapter that PostResultsViewHolder.bind builds. A listener set
     * later reaches only rows bound after that point, because adapters that already exist keep the
     * old one.
     */
    PostResultsAdapter.PostResultsListener postListener;
    private String ownerName = "";
    /**
     * Keys are adapter positions, and a key is present only while that row is selected. Inserting
     * or removing messages does not shift the keys, so after such a change they point at whatever
     * message now sits at that position until the selection is cleared.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Receives every toggle made to selectedItems, but clearSelection does not empty it. Only
     * clearPendingSelections does, so the two sets can drift apart if only one clear is called.
     */
    private SparseBooleanArray pendingSelections;
    private ContactManager dataManager;
    private List<com.pchmn.materialchips.model.ChipInterface> chipList;
    private boolean showAvatars;
    /**
     * Read at bind time for the theme, the mini-picture flag and the local user's avatar, name and
     * email. A theme change therefore reaches only rows bound afterwards, unless the caller
     * rebinds them all.
     */
    private AppSettings host;
    /**
     * Captured once in the constructor. If the date-display setting changes later, this adapter
     * keeps the old mode until a new adapter is built.
     */
    private boolean htmlMode;
    /**
     * Chat members. Whenever a message has no room, or a quote has roomID 0, contacts.get(0) is
     * used as the other party, so those rows need at least one entry here.
     */
    private List<User> contacts;
    private ChatListener eventListener;
    /**
     * Its mediaPlayer field is the one player shared by every voice row. Null there means nothing
     * is playing, and startPlayback uses that to decide between starting and stopping.
     */
    private ChatActivity audioPlayerState;
    /**
     * Ticker of the row that last started playback. It is kept on the adapter so that a different
     * row can stop it when that row takes over the player. Each row's own progressTicker field
     * only knows the ticker that row started.
     */
    private AudioViewHolder.ProgressTicker activeTicker;
    private int defaultTextColor;

    /**
     * Reads contacts2.size() and several host123 settings straight away, so neither argument may
     * be null. The message list is read on every bind afterwards and must stay non-null too.
     */
    public ChatAdapter(RecyclerView recyclerView, AppSettings host123, List<ChatMessage> message, Context context, boolean group, int roomType1, List<com.pchmn.materialchips.model.ChipInterface> chipList1, String ownerName1, List<User> contacts2, boolean showAvatars) {
        // The list is kept as given, not copied. Changes the caller makes to it show up here, but
        // the caller must still notify the adapter.
        this.messages = message;
        this.context = context;
        host123.getThemeColor();
        host = host123;
        chipList = chipList1;
        dataManager = ContactManager.getInstance(context);
        roomType = roomType1;
        // When this is true, dates are shown on bubbles, headers are daily, and text is run
        // through Html.fromHtml with trailing padding.
        htmlMode = host123.isShowDateTimeMessage();
        contacts = contacts2;
        ownerName = ownerName1;
        // A chat counts as a group when it has more than one contact.
        isGroup = contacts2.size() > 1;
        this.showAvatars = showAvatars;
        selectedItems = new SparseBooleanArray();
        pendingSelections = new SparseBooleanArray();
        defaultTextColor = host123.isDarkTheme() ? ThemeColors.white : ContextCompat.getColor(context, R.color.gray_active_icon);
    }

    /**
     * Maps state to the delivery icon. State 0 is a red alert. State 1 is a single check. State 4
     * is a gray double check. State 2 is a clock. State 5 is a double check in the primary color.
     * Any other state clears the image but keeps its space.
     */
    private void bindStatusIcon(BaseViewHolder baseViewHolder, ChatMessage message) {
        if (message.state == 0) {
            baseViewHolder.statusIcon.setImageResource(R.drawable.ic_alert);
            baseViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_light));
            baseViewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (message.state == 1) {
            baseViewHolder.statusIcon.setImageResource(R.drawable.ic_siju_icon_chat_palomita_100px);
            baseViewHolder.statusIcon.setColorFilter(ThemeColors.grayLighter);
            baseViewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (message.state == 4) {
            baseViewHolder.statusIcon.setImageResource(R.drawable.ic_siju_icon_chat_palomitadoble_100px);
            baseViewHolder.statusIcon.setColorFilter(ThemeColors.grayLighter);
            baseViewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (message.state == 2) {
            baseViewHolder.statusIcon.setVisibility(View.VISIBLE);
            baseViewHolder.statusIcon.setColorFilter(ThemeColors.grayLighter);
            baseViewHolder.statusIcon.setImageResource(R.drawable.ic_query_builder_black_24dp);
        } else if (message.state == 5) {
            baseViewHolder.statusIcon.setVisibility(View.VISIBLE);
            baseViewHolder.statusIcon.setColorFilter(ThemeColors.primary);
            baseViewHolder.statusIcon.setImageResource(R.drawable.ic_siju_icon_chat_palomitadoble_100px);
        } else {
            // Clearing the bitmap drops the icon left by the row this view showed before, so a
            // recycled view cannot keep a check mark that its new message does not have.
            baseViewHolder.statusIcon.setImageBitmap(null);
            baseViewHolder.statusIcon.setVisibility(View.INVISIBLE);
            baseViewHolder.statusIcon.setColorFilter(ThemeColors.primary);
        }
        // Must run after the mapping above. Incoming and system (type 9) rows never show the icon
        // and take no space, whatever their state.
        if (!ClipboardUtils.isOutgoing(message) || message.type == 9) {
            baseViewHolder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the time label on the bubble. The bubble's header threshold depends on the mode. When
     * date and time are shown, the header is daily and the label is visible. Otherwise the header
     * appears after a 10-minute gap and the label is hidden.
     */
    private void bindTimeLabel(BaseViewHolder baseViewHolder, ChatMessage message, int position) {
        if (htmlMode) {
            // 1440 minutes is one day, and 10 minutes is the short gap used when the per-message
            // label is off.
            bindTimeSeparator(baseViewHolder, message, position, 1440);
            baseViewHolder.dateText.setVisibility(View.VISIBLE);
        } else {
            bindTimeSeparator(baseViewHolder, message, position, 10);
            baseViewHolder.dateText.setVisibility(View.GONE);
        }
        // This runs whether or not bindTimeSeparator added a header, so the avatar frame always
        // carries a BELOW rule tied to the header's id.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) baseViewHolder.iconFront.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);
        baseViewHolder.iconFront.setLayoutParams(lp);
        // Light theme: incoming labels are dark unless roomType is a dark color, in which case
        // they are gray6. Outgoing labels are gray6 on images (type 2) and gray5 otherwise. Dark
        // theme: outgoing labels are white and incoming ones dark. Example: an outgoing text
        // message in the light theme gets gray5.
        if (!host.isDarkTheme()) {
            baseViewHolder.dateText.setTextColor(!ClipboardUtils.isOutgoing(message) ?
                    (!ChatUtils.isDarkColor(roomType) ? ContextCompat.getColor(context, R.color.cardview_dark_background) : ThemeColors.gray6) :
                    (message.type == 2 ? ThemeColors.gray6 : ThemeColors.gray5));
        } else {
            baseViewHolder.dateText.setTextColor(ClipboardUtils.isOutgoing(message) ?
                    ThemeColors.white : ContextCompat.getColor(context, R.color.cardview_dark_background));
        }
        // The font is applied first, and bold is then layered on the typeface it produced. If the
        // two calls were swapped, the font call would replace the bold style.
        CalligraphyUtils.applyFontToTextView(context, baseViewHolder.dateText, "fonts/MyriadPro-LightSemiCnIt.otf");
        baseViewHolder.dateText.setTypeface(baseViewHolder.dateText.getTypeface(), Typeface.BOLD);
        baseViewHolder.dateText.setText(message.getTimeCreated());
    }

    /**
     * Adds a date or time header above this row when it starts a new group. A group starts at
     * position 0 or when this message is more than timeInMinutos after the previous one.
     */
    private void bindTimeSeparator(BaseViewHolder baseViewHolder, ChatMessage message, int position, int timeInMinutos) {

        // The dp values are converted with the current density and truncated by the int cast.
        // Example: at density 2.0 the 10 dp margin is 20 px and the 5 dp padding is 10 px. At
        // density 1.5 they are 15 px and 7 px.
        int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        // Rows are recycled, so any header left from an earlier binding is removed first.
        // Otherwise headers would pile up or appear on the wrong row.
        TextView oldDate = baseViewHolder.messageContainer.findViewById(R.id.time_separator_chat);
        if (oldDate != null)
            baseViewHolder.messageContainer.removeView(oldDate);
        // position − 1 is clamped at 0 so that index −1 is never read. Position 0 already passes
        // through the first test.
        if (position == 0 || ChatMessage.isMessageMoreXMinutes(message, messages.get(Math.max(0, position - 1)), timeInMinutos)) {
            TextView hour = new TextView(context);
            hour.setId(R.id.time_separator_chat);
            // The flag passed is the inverse of htmlMode, so the header's text format switches
            // along with the mode that decides whether each bubble shows its own time.
            hour.setText(message.getTimeDateSeparator(context, !htmlMode));
            hour.setTextColor(ThemeColors.white);
            hour.setAllCaps(htmlMode);
            hour.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hour.setGravity(Gravity.CENTER_HORIZONTAL);
            hour.setPadding(fixPx2, fixPx2, fixPx2, fixPx2);
            // The header background follows the theme. Its text is always white and only becomes
            // all caps in date mode.
            hour.setBackgroundResource(host.isDarkTheme() ? R.drawable.card_dark : R.drawable.card);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, fixPx, 0, fixPx);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            hour.setLayoutParams(lp);
            CalligraphyUtils.applyFontToTextView(context, hour, "fonts/MyriadPro-Regular.ttf");
            hour.setTypeface(hour.getTypeface(), Typeface.BOLD);
            // The header is inserted at index 0 so it sits above the rest of the row.
            // contentLayout is then placed below it by id.
            baseViewHolder.messageContainer.addView(hour, 0);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) baseViewHolder.contentLayout.getLayoutParams();
            lp2.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);
            baseViewHolder.contentLayout.setLayoutParams(lp2);
        }
    }

    /**
     * Bubble background. Incoming messages with roomID 0 use roomType as a color value, the same
     * int that isDarkColor tests. Other incoming messages use the sender's contact color. Outgoing
     * messages use the dark foreground color under the black theme and gray6 otherwise.
     */
    private int getBubbleColor(ChatMessage message) {
        return !ClipboardUtils.isOutgoing(message) ? (message.roomID == 0 ? roomType : findContact(message.email).color_code) :
                (host.getThemeStyle() == R.style.AppThemeBlack ? context.getResources().getColor(R.color.colorForegroundDark) : ThemeColors.gray6);
    }

    /**
     * Looks in this chat's contacts first and falls back to the ContactManager lookup by email.
     */
    private User findContact(String email) {
        // A linear scan in list order, so if two contacts share an email, the earlier entry wins.
        // Senders who are not in this chat's list go to the ContactManager lookup.
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).email.equals(email))
                return contacts.get(i);
        }
        return ContactManager.getInstance(context).getUserByEmail(email);
    }

    /**
     * Formats milliseconds as mm:ss. Example: 125000 ms gives "02:05". Minutes are not wrapped at
     * 60, so 3723000 ms gives "62:03".
     */
    private String formatDuration(long currentDuration) {
        // Both conversions truncate rather than round. Example: 59999 ms is 0 whole minutes and 59
        // whole seconds, so it shows "00:59", not "01:00".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentDuration), TimeUnit.MILLISECONDS.toSeconds(currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentDuration)));
    }

    /**
     * Any failure gives "00:00". This covers a null or unreadable path, and also missing duration
     * metadata, where parseLong fails.
     */
    private String getAudioDuration(String uri) {
        MediaMetadataRetriever retriever = null;
        String duration = "00:00";
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uri);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = formatDuration(Long.parseLong(duration));
        } catch (Exception e) {

        }
        return duration;
    }

    /**
     * Returns 0 when no message has the id. The caller cannot tell that apart from a match on the
     * first row.
     */
    public int findPositionById(long messageDbId) {
        // Scans from the top, so if ids repeat, the earliest row with that id is returned.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(messageDbId))
                return i;
        }
        return 0;
    }

    /**
     * The view type is the message type, as getItemViewType returns. Types without a case here,
     * including 1, 5 and 15, get the translatable text holder.
     */
    public BaseViewHolder buildViewHolder(ViewGroup viewGroup, int layout) {
        // The same type number chooses both the layout from ViewFactory and the holder class
        // below, so the two must agree. A holder whose layout lacks one of its ids gets null from
        // findViewById for that field.
        View v = ViewFactory.createChatMessageView(context, layout, host.isShowMiniPicture());
        switch (layout) {
            case 2:
                return new ImageViewHolder(v);
            case 4:
                return new ContactViewHolder(v);
            case 6:
                return new AudioViewHolder(v);
            case 9:
                return new SystemMessageViewHolder(v);
            case 14:
                return new FileViewHolder(v);
            case 21:
                return new ShareViewHolder(v);
            case 17:
                return new CardViewHolder(v);
            case 18:
                return new TextViewHolder(v);
            case 19:
                return new PostResultsViewHolder(v);
            default:
                return new TranslatableTextViewHolder(v);
        }
    }

    /**
     * Puts the text inside a CDATA section before it is passed to Html.fromHtml.
     */
    public String wrapCdata(String message) {
        // Example: "a<b" becomes "<![CDATA[a<b]]>", and this wrapped string is what each text row
        // passes to Html.fromHtml.
        return "<![CDATA[" + message + "]]>";
    }

    public void clearPendingSelections() {
        pendingSelections.clear();
    }

    /**
     * Removes the message from the backing list only. The caller must notify the adapter.
     * Selection is keyed by position and is not shifted here.
     */
    void removeMessageAt(int position) {
        messages.remove(position);
    }

    /** Tells of a tap on the avatar of a room member. */
    public interface MemberClickListener {
        void onMemberClick(User member);
    }

    private MemberClickListener memberListener;

    public void setMemberClickListener(MemberClickListener memberListener) {
        this.memberListener = memberListener;
    }

    /**
     * With no listener set, an avatar tap is dropped without effect.
     */
    private void onMemberClick(User member) {
        if (memberListener != null)
            memberListener.onMemberClick(member);
    }

    public void setPostResultsListener(PostResultsAdapter.PostResultsListener postListener) {
        this.postListener = postListener;
    }

    /**
     * This only triggers a rebind of every other type 6 row. It does not touch the player itself,
     * which startPlayback handles. The log line prints the message passed in, not the row being
     * refreshed.
     */
    void stopOtherAudios(ChatMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage currentAudio = messages.get(i);
            // The row whose id matches the given message is skipped, so its play button and seek
            // bar are left as they are for startPlayback to handle.
            if (currentAudio.type == 6 && !message.getId().equals(currentAudio.getId())) {
                Log.d(LOG_TAG, message.toString());
                notifyItemChanged(i);
            }
        }
        Log.d(LOG_TAG, "all audios finish");
    }

    /**
     * Must be set before any row binds. The audio rows keep their player on this object, and the
     * photo and sticker quote previews load through it as a Context.
     */
    public void setAudioPlayerState(ChatActivity audioPlayerState) {
        this.audioPlayerState = audioPlayerState;
    }

    /**
     * The call resolves to the concrete holder's bind. Every holder in this class calls super.bind
     * first, so the base layout and quote are in place before the row's own styling.
     */
    public void bindItem(BaseViewHolder baseViewHolder, int position) {
        baseViewHolder.bind(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public void setEventListener(ChatListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setActionCallback(ItemListAdapter.OnItemClickListener actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layout) {
        // The int RecyclerView passes here is the value getItemViewType returned for the row,
        // which is the message type.
        return buildViewHolder(viewGroup, layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder that buildViewHolder creates extends BaseViewHolder, so the cast holds for
        // all holders this adapter creates.
        bindItem((BaseViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ChatMessage getMessageAt(int position) {
        return messages.get(position);
    }

    /**
     * Clears only selectedItems, and clearPendingSelections clears the other set. Every row is
     * rebound because any of them may have shown the overlay.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selections = new ArrayList<>(selectedItems.size());
        // Only the keys are read. toggleSelection deletes deselected positions rather than storing
        // false, so every key present is a selected row.
        for (int i = 0; i < selectedItems.size(); ++i) {
            selections.add(selectedItems.keyAt(i));
        }
        return selections;
    }

    public void onSelectionChanged(int position) {

    }

    public int getSelectedCount() {
        // For the same reason, the number of entries equals the number of selected rows.
        return selectedItems.size();
    }

    /**
     * selectedItems and pendingSelections are toggled together. Only the toggled row is rebound to
     * show or hide its overlay.
     */
    public void toggleSelection(int position) {
        // Example: toggling position 3 twice adds key 3 to both sets and then deletes it from
        // both, and the row is rebound each time.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            pendingSelections.delete(position);
        } else {
            selectedItems.put(position, true);
            pendingSelections.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Message types double as view types, so a new type needs a matching case in buildViewHolder
     * or it is drawn as translatable text.
     */
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).type;
    }

    /**
     * Receives the taps that rows forward. Every row checks for null before calling, so an adapter
     * without a listener just ignores taps.
     */
    public interface ChatListener {
        void onMessageClick(ChatMessage message, int position);

        void onMessageLongClick(ChatMessage message, int position);

        void onDownloadClick(ChatMessage message, int position);

        void onImageClick(ChatMessage message, int position);

        void onFirstItemBound();

        void onQuotedMessageClick(long uuid);
    }

    /**
     * Row for type 9. It shows only a centered card of text, with no avatar, time label or
     * delivery icon.
     */
    public class SystemMessageViewHolder extends BaseViewHolder {
        final TextView messageText;
        final TextView dateText;
        final ImageView statusIcon;
        final CardView card;

        /**
         * dateText and statusIcon look up the same ids as BaseViewHolder, so they refer to the
         * same views.
         */
        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.txtMessage);
            dateText = itemView.findViewById(R.id.message_date);
            statusIcon = itemView.findViewById(R.id.confirm_send);
            card = itemView.findViewById(R.id.cardView);
        }

        /**
         * System rows show no avatar, date or status. They are centered, with a 2 dp vertical
         * margin for type 1 and 1 dp for others.
         */
        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            messageText.setText(message.getMessage());
            // super.bind may have made the avatar frame visible for an incoming row, so it is
            // hidden again here, after the base bind.
            iconFront.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            // Example: at density 3.0 these come to 18, 30, 15, 6 and 3 px. They give the text
            // padding, the card's horizontal margin and the two vertical margin choices.
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
            int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            int fixPx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            int fixPx4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            int fixPx5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp1.setMargins(fixPx3, message.type == 1 ? fixPx4 : fixPx5, fixPx3, message.type == 1 ? fixPx4 : fixPx5);
            lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            card.setLayoutParams(lp1);
            messageText.setPadding(fixPx2, fixPx, fixPx2, fixPx);
            card.setPadding(fixPx, fixPx, fixPx, fixPx);
            // The fill follows the theme only and never the sender, unlike the bubbles that use
            // getBubbleColor.
            card.setCardBackgroundColor(host.isDarkTheme() ? context.getResources().getColor(R.color.colorForegroundDark) : ThemeColors.gray6);
        }
    }

    /**
     * Row for type 17, a colored card of auto-fitting text. In the base bind, this type is placed
     * below the avatar instead of beside it.
     */
    public class CardViewHolder extends BaseViewHolder {
        final AutoFitEditText cardText;
        final CardView card;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardText = itemView.findViewById(R.id.card);
            card = itemView.findViewById(R.id.cardView);
        }

        /**
         * Returning true consumes the long press, so Android does not also deliver a click for the
         * same touch.
         */
        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
            int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) card.getLayoutParams();
            // The card fills the row's width at a fixed 150 dp height, with a 10 dp start margin,
            // 5 dp top and bottom margins and no end margin.
            lp1.setMargins(ChatUtils.dpToPx(10.0f), ChatUtils.dpToPx(5.0f), 0, ChatUtils.dpToPx(5.0f));
            lp1.height = ChatUtils.dpToPx(150.0f);
            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // buildViewHolder maps only type 17 to this holder, so here the type test fails and
            // the vertical padding is the 2 dp value.
            card.setPadding(fixPx, message.type == 1 ? fixPx : fixPx2, fixPx, message.type == 1 ? fixPx : fixPx2);
            // A "background" value from the message JSON is used as the card color when it
            // contains '#'. Otherwise, or if reading the JSON fails, the normal bubble color is
            // used.
            try {
                String colorCard = message.getJSONValue().getString("background");
                // Example: a background of "#FF8800" passes the '#' test and is parsed as the card
                // color. A value of "red" fails the test and the card gets the normal bubble
                // color.
                if (colorCard.contains("#"))
                    card.setCardBackgroundColor(Color.parseColor(colorCard));
                else
                    card.setCardBackgroundColor(getBubbleColor(message));
            } catch (org.json.JSONException e) {
                card.setCardBackgroundColor(getBubbleColor(message));
                e.printStackTrace();
            }
            bindTimeLabel(this, message, position);
            cardText.setLinkTextColor(ThemeColors.primary);
            cardText.setVisibility(View.VISIBLE);
            cardText.setText(message.getMessage());
            // Each listener captures the message and position from this bind. If rows shift
            // without a rebind, a tap reports the old position.
            itemView.setOnClickListener(v -> onMessageClick(message, position, v));
            itemView.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Row showing post search results in a horizontal list under a text bubble.
     */
    public class PostResultsViewHolder extends BaseViewHolder {
        final RecyclerView resultsRecycler;
        PostResultsAdapter resultsAdapter;
        RelativeLayout contentLayout2;
        CardView card;
        TextView messageText;
        final RelativeLayout cardLayout;

        public PostResultsViewHolder(View itemView) {
            super(itemView);
            resultsRecycler = itemView.findViewById(R.id.result_post_recycler);
            contentLayout2 = itemView.findViewById(R.id.rl_content);
            card = itemView.findViewById(R.id.cardView);
            messageText = itemView.findViewById(R.id.txtMessage);
            cardLayout = itemView.findViewById(R.id.rl_card);
        }

        private boolean onPostLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            // A 78 dp start margin pushes the results bubble inward, and a 10 dp top margin
            // separates the outer card layout from the header above it.
            int fixPx6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78, context.getResources().getDisplayMetrics());
            int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            // The card layout is pinned below the header id and to the parent's bottom on every
            // bind, whether or not a header exists.
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
            lp1.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp1.setMargins(0, fixPx2, 0, 0);
            cardLayout.setLayoutParams(lp1);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp2.setMargins(fixPx6, 0, 0, 0);
            card.setLayoutParams(lp2);
            card.setCardBackgroundColor(getBubbleColor(message));
            bindTimeLabel(this, message, position);
            int minimo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            // search is given the whole message. Its result is copied on the next line, and
            // copying a null list would throw, so a non-null list is expected.
            List listPost = PostRepository.getInstance(context, host).search(message);
            // The search result is copied so that the null entry added below does not change the
            // repository's list.
            List list = new ArrayList<>(listPost);
            // With no results, both modes show a fixed "no results" text.
            if (list.size() == 0) {
                messageText.setText(htmlMode ? Html.fromHtml(wrapCdata("No he encontrado ning\u00fan resultado") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;") : "No he encontrado ning\u00fan resultado");
                resultsRecycler.setVisibility(View.GONE);
            } else {
                // valueJson is read directly, so it must be non-null. An empty value shows the
                // message's own text above the results, and a non-empty one shows a fixed results
                // caption.
                if (message.valueJson.isEmpty()) {
                    resultsRecycler.setVisibility(View.VISIBLE);
                    messageText.setText(!htmlMode ? message.getMessage() :
                            Html.fromHtml(wrapCdata(message.getMessage()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                } else {
                    // When the message has JSON values, a null entry is added at the end of the
                    // results handed to PostResultsAdapter.
                    list.add(null);
                    resultsRecycler.setVisibility(View.VISIBLE);
                    messageText.setText(!htmlMode ? "He encontrado estos resultados" :
                            Html.fromHtml(wrapCdata("He encontrado estos resultados") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                }
            }
            messageText.setVisibility(View.VISIBLE);
            // Incoming captions are white and outgoing ones use the gray icon color, whatever the
            // theme.
            messageText.setTextColor(!ClipboardUtils.isOutgoing(message) ? ThemeColors.white : ContextCompat.getColor(context, R.color.gray_active_icon));
            int mediumPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            messageText.setMinWidth(mediumPx);
            // A new adapter and layout manager are built on every bind, so results always match
            // the bound message.
            resultsAdapter = new PostResultsAdapter(context, list, message, message.valueJson);
            resultsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            resultsRecycler.setAdapter(resultsAdapter);
            resultsAdapter.setListener(postListener);
            // Only long presses on the content area are handled here. Short taps on the results go
            // to the inner adapter through postListener.
            contentLayout2.setOnLongClickListener(v -> onPostLongClick(message, position, v));
        }
    }

    /**
     * Default text row. For type 1 it can show a translation, and it linkifies the final text.
     */
    public class TranslatableTextViewHolder extends BaseViewHolder {
        final EmojiTextView messageText;
        final ImageView translateIcon;
        final CardView card;
        final boolean showsTranslation = false;

        public TranslatableTextViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.txtMessage);
            translateIcon = itemView.findViewById(R.id.iv_translate);
            card = itemView.findViewById(R.id.cardView);
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            // Margins are 5 dp at the sides and 2 dp vertically for type 1 or 1 dp for other
            // types. Padding is 6 dp at the sides and 6 dp or 2 dp vertically by the same rule.
            // Example: at density 2.0, a type 1 row gets 4 px vertical margins.
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
            int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            int fixPx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            int fixPx4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            int fixPx5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp.setMargins(fixPx3, message.type == 1 ? fixPx4 : fixPx5, fixPx3, message.type == 1 ? fixPx4 : fixPx5);
            // The end-alignment rule is toggled on every bind because recycled params keep it.
            // ALIGN_PARENT_RIGHT is always removed so that only the END rule decides the side.
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            card.setLayoutParams(lp);
            // The cast requires that the date label's parent in this layout is a FrameLayout. The
            // voice row casts the same id to RelativeLayout params, so each layout must match the
            // holder that reads it.
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) dateText.getLayoutParams();
            // Outgoing labels get a 5 dp end margin and incoming ones −5 dp. The −3 dp bottom
            // margin pulls the label down into the bubble's edge.
            lp2.setMargins(ChatUtils.dpToPx(8.0f), 0, ChatUtils.dpToPx(message.isMe ? 5.0f : -5.0f), ChatUtils.dpToPx(-3.0f));
            dateText.setLayoutParams(lp2);
            card.setPadding(fixPx, message.type == 1 ? fixPx : fixPx2, fixPx, message.type == 1 ? fixPx : fixPx2);
            card.setCardBackgroundColor(getBubbleColor(message));
            bindTimeLabel(this, message, position);
            messageText.setLinkTextColor(ThemeColors.primary);
            messageText.setVisibility(View.VISIBLE);
            // Only type 1 goes through translation. Other types fall back to this holder and show
            // their plain text.
            if (message.type == 1) {
                bindTranslation(message);
            } else {
                messageText.setText(message.getMessage());
            }
            // Incoming text is white only when roomType is a dark color and the theme is light.
            // Otherwise it uses the dark window color. Outgoing text is white in the dark theme
            // and the gray icon color in the light one.
            messageText.setTextColor(!ClipboardUtils.isOutgoing(message) ?
                    (ChatUtils.isDarkColor(roomType) && !host.isDarkTheme() ? ThemeColors.white :
                            ContextCompat.getColor(context, R.color.windowBackgroundDark)) :
                    (host.isDarkTheme() ? ThemeColors.white : ContextCompat.getColor(context, R.color.gray_active_icon)));
            // Must come after the text is chosen above, because it re-reads the view's current
            // text. With the date label visible, trailing non-breaking spaces are added so the
            // text leaves room at its end for the label.
            messageText.setText(Html.fromHtml(!htmlMode ? wrapCdata(messageText.getText().toString()) :
                    (wrapCdata(messageText.getText().toString()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; ")));
            int mediumPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            messageText.setMinWidth(mediumPx);
            // Linkify scans the text already in the view, so it has to run after the final
            // setText.
            Linkify.addLinks(messageText, Linkify.ALL);
            // Both listeners go on the whole row, so a tap anywhere in it, including the avatar
            // area, reports this message.
            itemView.setOnClickListener(v -> onMessageClick(message, position, v));
            itemView.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }

        /**
         * A null messageT means no translation, so the icon is hidden and the original text is
         * shown. If messageT equals Language.pendingStatus, the original text stays and the
         * translate icon is dimmed to half alpha. Anything else is treated as translated text and
         * shown with the language's flag behind the icon.
         */
        void bindTranslation(ChatMessage message) {
            if (message.messageT != null) {
                // The flag is looked up before the branch, but only the translated-text branch
                // uses it.
                int flagIcon = Language.getFlagRes(message.language);
                translateIcon.setVisibility(View.VISIBLE);
                if (message.messageT.equals(Language.pendingStatus)) {
                    messageText.setText(message.getMessage());
                    translateIcon.setAlpha(0.5F);
                    translateIcon.setImageResource(R.drawable.ic_translate_white_24dp);
                    translateIcon.setBackgroundResource(R.drawable.circle_dark);
                } else {
                    messageText.setText(message.messageT);
                    translateIcon.setAlpha(1.0F);
                    translateIcon.setBackgroundResource(flagIcon);
                }
            } else {
                translateIcon.setVisibility(View.GONE);
                messageText.setText(message.getMessage());
            }
        }
    }

    /**
     * Plain text row for type 18. It has no translation and no linkifying, and only the bubble
     * itself responds to taps.
     */
    public class TextViewHolder extends BaseViewHolder {
        final EmojiTextView messageText;
        final CardView card;

        public TextViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.txtMessage);
            card = itemView.findViewById(R.id.cardView);
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            int fixPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp.setMargins(fixPx, fixPx2, fixPx, fixPx2);
            // The START_OF rule is added or removed on every bind, so an outgoing bubble ends
            // before the status icon and a recycled incoming row does not keep that rule.
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.START_OF);
            } else {
                lp.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            }
            card.setLayoutParams(lp);
            card.setCardBackgroundColor(getBubbleColor(message));
            bindTimeLabel(this, message, position);
            messageText.setVisibility(View.VISIBLE);
            // Without date mode, the raw text is set directly and never parsed as HTML, so markup
            // characters show as typed. In date mode it is wrapped and padded like the other text
            // rows.
            messageText.setText(!htmlMode ? message.getMessage() :
                    Html.fromHtml(wrapCdata(message.getMessage()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; "));
            messageText.setTextColor(!ClipboardUtils.isOutgoing(message) ? ThemeColors.white : ContextCompat.getColor(context, R.color.gray_active_icon));
            int mediumPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            messageText.setMinWidth(mediumPx);
            // The listeners are set on the card, not on itemView, so taps on the empty part of the
            // row do nothing here.
            card.setOnClickListener(v -> onMessageClick(message, position, v));
            card.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Row for a shared contact (type 4). It shows a letter icon and a label taken from the message
     * text, and a tap tries to open the stored vCard file in another app.
     */
    public class ContactViewHolder extends BaseViewHolder {
        final TextView labelText;
        final ImageButton deleteButton;
        final MaterialLetterIcon letterIcon;
        final RelativeLayout container;
        final LinearLayout contentBox;

        public ContactViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.label);
            deleteButton = itemView.findViewById(R.id.delete_button);
            letterIcon = itemView.findViewById(R.id.icon);
            container = itemView.findViewById(R.id.container);
            contentBox = itemView.findViewById(R.id.content_item);
        }

        private void openVcard(ChatMessage message, View v) {
            // Nothing is opened without the storage read permission. Only a toast is shown.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "SIJ\u00da no tiene permiso de Almacenamiento.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // new File with a null path throws NullPointerException. The generic handler
                    // below catches it, so a message without a stored file shows the not-found
                    // toast.
                    File file = new File(message.attachmentPath);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // Same URI rule as image opening. Failures other than a missing viewer app,
                    // such as a path outside the provider's roots, all show the "file not found"
                    // toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Grants the receiving app read access to the content URI. FileProvider
                        // URIs cannot be read by another app without it.
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.parse("file://" + message.attachmentPath);
                    }
                    i.setDataAndType(uri, "text/x-vcard");
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(context, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();
                }
            }
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentBox.getLayoutParams();
            lp.setMargins(fixPx, 0, fixPx, 0);
            // Outgoing contact cards sit before the status icon, and incoming ones sit after the
            // avatar.
            if (ClipboardUtils.isOutgoing(message)) {
                lp.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            } else {
                lp.addRule(RelativeLayout.END_OF, R.id.icon_front);
            }
            contentBox.setLayoutParams(lp);

            // The letter icon uses the first initial of the message text, drawn on a blue shape.
            letterIcon.setShapeType(1);
            letterIcon.setShapeColor(ThemeColors.blue600);
            letterIcon.setLetter(message.getMessage());
            letterIcon.setInitialsNumber(1);
            letterIcon.setInitials(true);
            letterIcon.setLetterSize(18);
            labelText.setText(message.getMessage());
            // INVISIBLE, not GONE, so the button's space stays and the label keeps the same
            // position as in layouts where the button shows.
            deleteButton.setVisibility(View.INVISIBLE);
            bindTimeLabel(this, message, position);
            // Set after bindTimeLabel so it overrides the theme-based label color chosen there.
            dateText.setTextColor(ThemeColors.gray5);
            // Taps open the vCard and long presses go to the listener. Both are set on the whole
            // message container.
            messageContainer.setOnClickListener(v -> openVcard(message, v));
            messageContainer.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Attachment row showing file name, size, type icon and a download control.
     */
    public class FileViewHolder extends BaseViewHolder {
        final TextView titleText;
        final TextView subtitleText;
        final ImageView iconView;
        final ImageButton downloadButton;
        final CardView card;

        public FileViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
            subtitleText = itemView.findViewById(R.id.sub_sub_title);
            iconView = itemView.findViewById(R.id.fileIcon);
            downloadButton = itemView.findViewById(R.id.download);
            card = itemView.findViewById(R.id.cardView);
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        private void onDownloadClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onDownloadClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            int fixPx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp.setMargins(fixPx, fixPx3, fixPx, fixPx3);
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            card.setLayoutParams(lp);
            card.setCardBackgroundColor(getBubbleColor(message));
            bindTimeLabel(this, message, position);
            // Both controls are made visible on every bind, so a recycled row never keeps a hidden
            // icon or button.
            iconView.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            String mimeType = FileNameUtils.extensionOf(message.attachmentName);
            int icon = FileNameUtils.iconResFor(mimeType);
            String size = context.getString(R.string.size);
            // A null size shows the "unknown" string and not a formatted size.
            String messageSize = message.size != null ? FileSizes.formatFileSize(context, message.size) : context.getString(R.string.Unknow);
            titleText.setTextColor(!ClipboardUtils.isOutgoing(message) ?
                    (ChatUtils.isDarkColor(roomType) && !host.isDarkTheme() ? ThemeColors.white
                            : ContextCompat.getColor(context, R.color.cardview_dark_background)) :
                    (host.isDarkTheme() ? ThemeColors.white : ContextCompat.getColor(context, R.color.gray_active_icon)));
            subtitleText.setTextColor(!ClipboardUtils.isOutgoing(message) ?
                    (ChatUtils.isDarkColor(roomType) && !host.isDarkTheme() ? ThemeColors.white : ContextCompat.getColor(context, R.color.cardview_dark_background)) :
                    (!host.isDarkTheme() ? ContextCompat.getColor(context, R.color.gray_active_icon) : ThemeColors.white));
            iconView.setImageResource(icon);
            subtitleText.setText(size + " " + messageSize);
            titleText.setText(message.attachmentName);
            // The tap only reports the row to the listener. Downloading and updating
            // attachmentState are left to the caller, and the row shows the new icon when it is
            // rebound.
            downloadButton.setOnClickListener(v -> onDownloadClick(message, position, v));
            downloadButton.setColorFilter(ThemeColors.grayLighter);
            // The download button icon depends on the message. If there is no uID and the message
            // is not mine, it shows the report icon. Otherwise attachmentState decides: 1 is a
            // clock, 2 is the download arrow, 3 is the report icon, and anything else is zoom.
            downloadButton.setImageResource(message.uID == null && !message.isMe ? R.drawable.siju_icon_denunciar : (
                    message.attachmentState == 1 ? R.drawable.ic_query_builder_black_24dp : (
                            message.attachmentState == 2 ? R.drawable.ic_siju_icon_flechadownload : (
                                    message.attachmentState == 3 ? R.drawable.siju_icon_denunciar :
                                            R.drawable.ic_zoom_in_black_24dp))));
            // Only the card handles long presses. This row sets no short-tap handler on the
            // message container.
            card.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Voice message row. Playback uses the single MediaPlayer kept on audioPlayerState and shared
     * by every audio row.
     */
    public class AudioViewHolder extends BaseViewHolder {
        private final SeekBar seekBar;
        private final Chronometer timer;
        private final ImageButton playPauseButton;
        /**
         * This row's own ticker. It may differ from the adapter's activeTicker when a different
         * row started playback later.
         */
        private ProgressTicker progressTicker;
        /**
         * Chosen on each bind by direction, white icons for incoming rows and blue for outgoing.
         * Every setBackground call in this holder uses them, so loadPlayDrawables must run before
         * any of those calls.
         */
        private Drawable pauseDrawable;
        private Drawable playDrawable;
        /**
         * Shared by the timer text and the seek bar tint, so both follow the same direction rule.
         */
        private int textColor;
        final CardView card;

        public AudioViewHolder(View itemView) {
            super(itemView);
            seekBar = itemView.findViewById(R.id.seekBar);
            timer = itemView.findViewById(R.id.chronoPlay);
            playPauseButton = itemView.findViewById(R.id.playPause);
            card = itemView.findViewById(R.id.cardView);
        }

        /**
         * Loaded fresh on each bind because a recycled holder may switch between incoming and
         * outgoing messages.
         */
        private void loadPlayDrawables(ChatMessage message) {
            if (!ClipboardUtils.isOutgoing(message)) {
                pauseDrawable = ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp);
                playDrawable = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_white_24dp);
            } else {
                pauseDrawable = ContextCompat.getDrawable(context, R.drawable.ic_pause_blue_24dp);
                playDrawable = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_blue_24dp);
            }
        }

        /**
         * The other audio rows are rebound first so that their buttons and bars reset.
         * startPlayback is then called with fraction 0, which means no seek.
         */
        private void onPlayClick(ChatMessage message, int position, View v) {
            stopOtherAudios(message);
            startPlayback(0, message, position);
        }

        /**
         * Runs once the player has prepared. The seek bar's maximum switches to the clip length in
         * milliseconds, so the ticker can write elapsed milliseconds straight into it. fraction is
         * a percentage from 0 to 100. Example: a 60000 ms clip with fraction 25 seeks to 15000 ms,
         * and the chronometer base is moved 15000 ms into the past so it reads 00:15.
         */
        private void onAudioPrepared(int fraction, MediaPlayer mp) {
            seekBar.setMax(mp.getDuration());
            if (fraction != 0) {
                double timeToSeekTo = (double) seekBar.getMax() * fraction / 100.0;
                if (audioPlayerState.mediaPlayer != null)
                    audioPlayerState.mediaPlayer.seekTo((int) timeToSeekTo);
                timer.setBase((long) (SystemClock.elapsedRealtime() - timeToSeekTo));
            }
        }

        /**
         * Play and stop both come through here. A non-null audioPlayerState.mediaPlayer means
         * something is playing, and there is only one such player for the whole chat, so any
         * existing player is stopped and released, and nothing new starts. A tap while audio plays
         * therefore only stops it, and a second tap starts this row. A null player means idle, and
         * a new one is created, prepared and started.
         */
        private void startPlayback(int fraction, ChatMessage message, int position) {
            if (audioPlayerState.mediaPlayer != null) {
                // The adapter-level ticker is stopped as well, because the player being released
                // may belong to another row, whose own ticker field this row cannot reach.
                if (activeTicker != null) {
                    activeTicker.stop();
                    activeTicker = null;
                }
                if (progressTicker != null) {
                    progressTicker.stop();
                }

                progressTicker = null;
                // Resets this row's bar and timer even when the audio that was playing belonged to
                // another row. That row is reset by the rebind from stopOtherAudios.
                seekBar.setProgress(0);
                audioPlayerState.mediaPlayer.stop();
                audioPlayerState.mediaPlayer.release();
                audioPlayerState.mediaPlayer = null;
                timer.stop();
                // Moving the base to now makes the chronometer read 00:00 again.
                timer.setBase(SystemClock.elapsedRealtime());
            } else {
                audioPlayerState.mediaPlayer = new MediaPlayer();
                try {
                    // The listener is registered before prepare() so that it is already in place
                    // when preparation finishes.
                    audioPlayerState.mediaPlayer.setOnPreparedListener(mp -> onAudioPrepared(fraction, mp));

                    // When attachmentPath is null, the new player stays in the shared field
                    // without a data source. The next tap then takes the release branch above
                    // instead of starting.
                    if (message.attachmentPath != null) {
                        // The pause icon is shown before the data source is set. If setDataSource
                        // or prepare throws, the catch block puts the play icon back.
                        playPauseButton.setBackground(pauseDrawable);
                        audioPlayerState.mediaPlayer.setDataSource(message.attachmentPath);
                        audioPlayerState.mediaPlayer.prepare();
                        audioPlayerState.mediaPlayer.start();
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                        progressTicker = new ProgressTicker();
                        activeTicker = progressTicker;
                        // The ticker runs on a plain thread that ends only when stop() sets its
                        // flag. Every branch that releases the player calls stop() first.
                        new Thread(progressTicker).start();
                        audioPlayerState.mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(message, mp));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    audioPlayerState.mediaPlayer = null;
                    playPauseButton.setBackground(playDrawable);
                }
            }
        }

        /**
         * Called by the player at the end of the clip. It stops the ticker and releases the shared
         * player, then puts the full clip length back on the timer label so the row looks as it
         * did before playing.
         */
        private void onPlaybackCompleted(ChatMessage message, MediaPlayer mediaPlayer) {
            progressTicker.stop();
            seekBar.setProgress(0);
            // The null check lets this run safely when a seek touch or another row has already
            // released the player.
            if (audioPlayerState.mediaPlayer != null) {
                audioPlayerState.mediaPlayer.stop();
                audioPlayerState.mediaPlayer.release();
                audioPlayerState.mediaPlayer = null;
            }
            timer.stop();
            // The label is read again from the file's metadata. If that fails it shows "00:00", as
            // getAudioDuration does.
            String duration = getAudioDuration(message.attachmentPath);
            timer.setText(duration);
            playPauseButton.setBackground(playDrawable);
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            // Must run first, because the play button's background is set from these drawables
            // later in this bind and in every playback branch.
            loadPlayDrawables(message);
            int fixPx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            String messageAudio = message.attachmentPath;
            int mediumPx67 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp.setMargins(mediumPx67, fixPx3, mediumPx67, fixPx3);
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            card.setLayoutParams(lp);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) dateText.getLayoutParams();
            // The date label's end margin is 18 dp for my messages and 5 dp for others.
            lp2.setMargins(0, 0, message.isMe ? ChatUtils.dpToPx(18.0f) : ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f));
            dateText.setLayoutParams(lp2);
            card.setLayoutParams(lp);
            textColor = ClipboardUtils.isOutgoing(message) ? ThemeColors.primary : ThemeColors.white;
            card.setCardBackgroundColor(getBubbleColor(message));
            // The total length is read from the file's metadata on every bind, so an idle row
            // shows the clip's full length rather than elapsed time.
            String duration = getAudioDuration(messageAudio);
            timer.setText(duration);
            timer.setTextColor(textColor);
            // MULTIPLY tints the progress drawable with the text color. That color is the primary
            // color for outgoing rows and white for incoming ones.
            seekBar.getProgressDrawable().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            card.setLayoutParams(lp);
            bindTimeLabel(this, message, position);
            playPauseButton.setBackground(playDrawable);
            playPauseButton.setOnClickListener(v -> onPlayClick(message, position, v));
            // A new listener replaces the previous one on each bind, so drag events always use
            // this bind's message and position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                // Touching the seek bar ends playback completely. The ticker stops, the shared
                // player is released and the chronometer resets. The bar's maximum becomes 100, so
                // while dragging, the progress is a percentage and not milliseconds.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (progressTicker != null) {
                        progressTicker.stop();
                    }
                    progressTicker = null;
                    if (audioPlayerState.mediaPlayer != null) {
                        audioPlayerState.mediaPlayer.stop();
                        audioPlayerState.mediaPlayer.release();
                        audioPlayerState.mediaPlayer = null;
                    }
                    audioPlayerState.mediaPlayer = null;
                    if (timer != null) {
                        timer.stop();
                        timer.setBase(SystemClock.elapsedRealtime());
                    }
                    // The play icon stays until the drag ends, because no audio plays while the
                    // thumb is being moved.
                    playPauseButton.setBackground(playDrawable);
                    seekBar.setMax(100);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Because onStartTrackingTouch set the maximum to 100, this value is a
                    // percentage from 0 to 100, despite the variable name. It is passed as the
                    // fraction, and the player was released on touch start, so startPlayback
                    // builds a new player and seeks to that share of the clip.
                    int playPositionInMillisecconds = seekBar.getProgress();
                    startPlayback(playPositionInMillisecconds, message, position);
                }

            });
            messageContainer.setOnClickListener(v -> onMessageClick(message, position, v));
            messageContainer.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }

        /**
         * Moves the seek bar while audio plays. It runs on its own thread and polls every 33 ms,
         * about 30 updates a second. Progress is the number of milliseconds since the chronometer
         * base. This matches the millisecond maximum set in onAudioPrepared, and it also covers a
         * seek, because the base was shifted back by the seek offset.
         */
        private class ProgressTicker implements Runnable {
            /**
             * stop() is called from the UI thread while run() loops on another thread. The
             * AtomicBoolean makes sure the loop sees the flag.
             */
            private final AtomicBoolean stopped = new AtomicBoolean(false);

            /**
             * Also resets the button to the play icon, so every path that stops the ticker leaves
             * the row showing play.
             */
            public void stop() {
                playPauseButton.setBackground(playDrawable);
                stopped.set(true);
            }

            @Override
            public void run() {
                while (!stopped.get()) {
                    // Example: if the base was set 1500 ms ago, the bar's progress becomes 1500,
                    // which is 1.5 s into a clip whose maximum is its length in milliseconds.
                    long diff = (SystemClock.elapsedRealtime() - timer.getBase());
                    seekBar.setProgress((int) diff);
                    try {
                        // An interrupted sleep is only logged, and the loop goes on until the
                        // stopped flag is set.
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Image or sticker row with rounded corners and a share control. Tapping a stored image opens
     * it in another app.
     */
    public class ShareViewHolder extends BaseViewHolder {
        final ImageView imageView;
        final TextView dateText4;
        final ImageView statusIcon4;
        final CardView card;
        final LinearLayout shareOptions;
        final ImageButton shareButton;

        public ShareViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageAttach);
            dateText4 = itemView.findViewById(R.id.message_date);
            statusIcon4 = itemView.findViewById(R.id.confirm_send);
            card = itemView.findViewById(R.id.cardView);
            shareOptions = itemView.findViewById(R.id.share_options);
            shareButton = itemView.findViewById(R.id.share_or_download_image);
        }

        private void openImage(ChatMessage message, File file, View v) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "SIJ\u00da no tiene permiso de Almacenamiento.", Toast.LENGTH_SHORT).show();
            } else {
                // An empty or null path counts as not yet downloaded and shows a toast, before any
                // File or URI is built.
                if (message.attachmentPath == null || message.attachmentPath.isEmpty()) {
                    Toast.makeText(context, "Debes descargar esta imagen", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri;
                    // API level 24 is Android N, the same version cut-off the vCard opener uses
                    // for choosing between a content URI and a file URI.
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.parse("file://" + message.attachmentPath);
                    }
                    intent.setDataAndType(uri, "image/*");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
                } catch (NullPointerException | IllegalArgumentException e) {
                    // Only these two exceptions and the missing-app case show a toast here. Any
                    // other exception from opening the image is not caught.
                    Toast.makeText(context, "No se encuentra la imagen", Toast.LENGTH_SHORT).show();
                }
            }
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        /**
         * Reports the same long-press event as the row, but gives no haptic feedback.
         */
        private boolean onImageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            return true;
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // Zero elevation removes the card's shadow, which would otherwise show around the
            // transparent backgrounds used for stickers and .png files.
            card.setCardElevation(0);
            card.setPreventCornerOverlap(false);
            card.setPadding(ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f));
            lp.setMargins(ChatUtils.dpToPx(5.0f), 0, ChatUtils.dpToPx(5.0f), 0);
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            card.setLayoutParams(lp);
            imageView.setLayoutParams(lp2);
            card.setLayoutParams(lp);
            if (!ClipboardUtils.isOutgoing(message)) {
                iconFront.setVisibility(View.VISIBLE);
            } else {
                iconFront.setVisibility(View.GONE);
            }
            bindTimeLabel(this, message, position);
            // Clearing Glide and the drawable first stops a recycled view from showing the
            // previous row's image, or receiving its late-finishing load.
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
            imageView.setOnLongClickListener(v -> onImageLongClick(message, position, v));
            imageView.layout(0, 0, 0, 0);
            // The sticker is looked up before the branch because the background choice at the end
            // needs it, even when a stored file is shown.
            Sticker sticker = new StickerLookup(context).getSticker(message.getMessage());

            if (message.attachmentPath != null && !message.attachmentPath.isEmpty()) {
                Glide.with(context)
                        .load(message.attachmentPath)
                        .asBitmap()
                        .fitCenter()
                        .error(R.drawable.ic_image_black_24dp)
                        .into(new BitmapImageViewTarget(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Each loaded bitmap is wrapped in a RoundedBitmapDrawable with a
                                // 15 px corner radius before it is shown. A failed load shows the
                                // generic image icon instead.
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCornerRadius(15.0f);
                                imageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                File file = new File(message.attachmentPath);
                // The File is created once here and captured by the click handler, so a tap opens
                // the path that was bound.
                imageView.setOnClickListener(v -> openImage(message, file, v));
            } else {
                // Without a stored file, the sticker found from the message text is shown. If none
                // matches, the generic image icon is shown.
                if (sticker != null) {
                    Log.d(LOG_TAG, "sticker " + sticker.getIconRes());
                    imageView.setImageResource(sticker.getIconRes());
                } else {
                    Glide.clear(imageView);
                    imageView.setImageResource(R.drawable.ic_image_black_24dp);
                }
            }
            // The card is transparent for .png files, and for stickers that quote nothing, so the
            // image stands without a bubble. A sticker with a quote keeps the bubble color behind
            // the reply preview.
            card.setCardBackgroundColor((message.attachmentPath != null && message.attachmentPath.endsWith(".png")) ||
                    (sticker != null && (
                            message.getUniqueQuotedMessage() == null ||
                                    (message.getUniqueQuotedMessage() != null && message.getUniqueQuotedMessage().isEmpty()))) ?
                    context.getResources().getColor(R.color.transparent) : getBubbleColor(message));
            messageContainer.setOnClickListener(v -> onMessageClick(message, position, v));
            messageContainer.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Photo row for type 2. The image is square, a share or download button sits beside the card,
     * and GIFs animate.
     */
    public class ImageViewHolder extends BaseViewHolder {
        final SquareImageView imageView;
        final TextView dateText2;
        final ImageView statusIcon2;
        final CardView card;
        final ImageButton shareButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageAttach);
            dateText2 = itemView.findViewById(R.id.message_date);
            statusIcon2 = itemView.findViewById(R.id.confirm_send);
            card = itemView.findViewById(R.id.cardView);
            shareButton = itemView.findViewById(R.id.share_or_download_image);
        }

        /**
         * Despite the name, a tap on the image copies its path to the clipboard.
         */
        private void openImage(ChatMessage message, View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setDataAndType(
                        FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(message.attachmentPath)), "image/*");
                context.startActivity(intent);
            } catch (ActivityNotFoundException | IllegalArgumentException e) {
                Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
            }
        }

        private boolean onMessageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        private void onMessageClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageClick(message, position);
        }

        private boolean onImageLongClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onMessageLongClick(message, position);
            return true;
        }

        /**
         * A tap on the share button is reported as onImageClick. There is no separate share event.
         */
        private void onShareClick(ChatMessage message, int position, View v) {
            if (eventListener != null)
                eventListener.onImageClick(message, position);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            ChatMessage message = messages.get(position);
            int mediumPx67 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            card.setPadding(ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f), ChatUtils.dpToPx(5.0f));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
            lp.setMargins(mediumPx67, 0, mediumPx67, 0);
            if (!ClipboardUtils.isOutgoing(message)) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            card.setLayoutParams(lp);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
            // The share button is placed on the inner side of the card, which is its start for
            // outgoing rows and its end for incoming ones. The opposite rule is removed because
            // recycled params keep it.
            if (ClipboardUtils.isOutgoing(message)) {
                lp2.addRule(RelativeLayout.START_OF, R.id.cardView);
                lp2.removeRule(RelativeLayout.END_OF);
            } else {
                lp2.addRule(RelativeLayout.END_OF, R.id.cardView);
                lp2.removeRule(RelativeLayout.START_OF);
            }
            shareButton.setLayoutParams(lp2);
            // Incomplete images show the download arrow. Complete ones show the send icon.
            shareButton.setImageResource(message.isIncomplete ? R.drawable.ic_siju_icon_flechadownload : R.drawable.ic_siju_icon_correo_flechaenviar_100px);
            if (!ClipboardUtils.isOutgoing(message)) {
                iconFront.setVisibility(View.VISIBLE);
            } else {
                iconFront.setVisibility(View.GONE);
            }
            // The label gets a 20 dp end margin for my messages and 10 dp for others, plus a 5 dp
            // bottom margin. The params are cast to FrameLayout, so this layout's date label must
            // sit in a FrameLayout.
            FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) dateText2.getLayoutParams();
            lp3.setMargins(0, 0, ChatUtils.dpToPx(message.isMe ? 20.0f : 10.0f), ChatUtils.dpToPx(5.0f));
            dateText2.setLayoutParams(lp3);
            card.setLayoutParams(lp);
            bindTimeLabel(this, message, position);
            shareButton.setOnClickListener(v -> onShareClick(message, position, v));
            // Clears any pending Glide load and the old drawable, so a late result for the
            // previous message cannot land on this row.
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
            imageView.setOnLongClickListener(v -> onImageLongClick(message, position, v));
            imageView.layout(0, 0, 0, 0);
            if (message.attachmentPath != null) {
                // GIFs are loaded as animated images with their source cached on disk and a
                // loading placeholder. Other images are loaded as bitmaps and rounded.
                if (message.attachmentPath.endsWith(".gif")) {
                    Log.d(LOG_TAG, message.attachmentPath);
                    Glide.with(context)
                            .load(message.attachmentPath)
                            .asGif()
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.ic_image_black_24dp)
                            .into(imageView);
                } else {
                    // Still images are center-cropped to fill the square view and rounded with a
                    // 35 px corner radius.
                    Glide.with(context)
                            .load(message.attachmentPath)
                            .asBitmap()
                            .centerCrop()
                            .error(R.drawable.ic_image_black_24dp)
                            .into(new BitmapImageViewTarget(imageView) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCornerRadius(35f);
                                    imageView.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                }
                File file = new File(message.attachmentPath);
                imageView.setOnClickListener(v -> openImage(message, v));
                String messageSize = FileSizes.formatFileSize(context, file.length());
                String size = context.getString(R.string.size);
            } else {
                // Without a path, the tap handler is removed as well, so a recycled row cannot
                // open the previous row's image.
                Glide.clear(imageView);
                imageView.setImageDrawable(null);
                imageView.setOnClickListener(null);
            }
            // .png images drop the bubble color so that transparent areas show through.
            card.setCardBackgroundColor(message.attachmentPath != null && message.attachmentPath.endsWith(".png") ?
                    context.getResources().getColor(R.color.transparent) : getBubbleColor(message));
            messageContainer.setOnClickListener(v -> onMessageClick(message, position, v));
            messageContainer.setOnLongClickListener(v -> onMessageLongClick(message, position, v));
            bindStatusIcon(this, message);
        }
    }

    /**
     * Base for all rows. Its bind places the avatar and content, groups rows by sender, sets the
     * selection overlay and draws the reply preview. Subclasses call it first and then style their
     * own bubble.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * The base bind and the helper methods use all of these without null checks, so every
         * layout that ViewFactory builds needs these ids.
         */
        final RelativeLayout iconFront, contentLayout;
        final TextView dateText;
        final TextView nameText;
        final ImageView statusIcon;
        final View selectContainer;
        final RelativeLayout replyLayout;
        final EmojiTextView quotedUserText;
        final EmojiTextView quotedText;
        final ImageView quotedImage;
        final View quoteLine;
        final LinearLayout messageContainer;

        /**
         * Private, yet the holder classes nested in ChatAdapter can still call it. Code outside
         * the adapter cannot subclass BaseViewHolder.
         */
        private BaseViewHolder(View itemView) {
            super(itemView);
            iconFront = itemView.findViewById(R.id.icon_front);
            contentLayout = itemView.findViewById(R.id.rl_content);
            dateText = itemView.findViewById(R.id.message_date);
            nameText = itemView.findViewById(R.id.txt_name);
            statusIcon = itemView.findViewById(R.id.confirm_send);
            selectContainer = itemView.findViewById(R.id.rl_container_select);
            replyLayout = itemView.findViewById(R.id.reply_layout);
            quotedUserText = itemView.findViewById(R.id.quotedUser);
            quotedText = itemView.findViewById(R.id.textQuoted);
            quotedImage = itemView.findViewById(R.id.pictureQuoted);
            quoteLine = itemView.findViewById(R.id.line_quoted);
            messageContainer = itemView.findViewById(R.id.rl_container);
        }

        public void bind(int position) {
            ChatMessage message = messages.get(position);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconFront.getLayoutParams();
            RelativeLayout.LayoutParams leftMarging = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            // Added on every bind and never removed, so the content block always sits at the
            // bottom of its row.
            leftMarging.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (!ClipboardUtils.isOutgoing(message)) {
                // Layout params live with the recycled view, so each branch has to set or remove
                // the rule itself. Incoming cards (type 17) sit below the avatar, and other
                // incoming rows sit beside it. Outgoing rows drop that rule and take a 10 dp start
                // margin.
                leftMarging.addRule(message.type != 17 ? RelativeLayout.END_OF : RelativeLayout.BELOW, R.id.icon_front);
                leftMarging.setMarginStart(ChatUtils.dpToPx(0.0f));
            } else {
                leftMarging.removeRule(message.type != 17 ? RelativeLayout.END_OF : RelativeLayout.BELOW);
                leftMarging.setMarginStart(ChatUtils.dpToPx(10.0f));
            }
            // Both directions get a 10 dp end margin. Only the start margin depends on the
            // direction.
            leftMarging.setMarginEnd(ChatUtils.dpToPx(10.0f));
            contentLayout.setLayoutParams(leftMarging);
            int fixPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
            // Only the last row gets 15 dp of bottom padding, and only when its type is not 15.
            // For type 17 the avatar frame gets no padding. Every other row resets both paddings
            // to 0, so a recycled row never keeps the last row's padding.
            if (position == messages.size() - 1 && message.type != 15) {
                contentLayout.setPadding(0, 0, 0, fixPx);
                iconFront.setPadding(0, 0, 0, message.type == 17 ? 0 : fixPx);
            } else {
                contentLayout.setPadding(0, 0, 0, 0);
                iconFront.setPadding(0, 0, 0, 0);
            }
            // Consecutive text rows (type 1 or 5) from the same sender collapse the avatar and
            // hide the name. Each row is compared with the one before it, and Math.max keeps index
            // 0 in range. Without a room on the first message, position 0 always shows its avatar,
            // because position 0 would otherwise be compared with itself. With a room, position 1
            // always shows it.
            if (((messages.get(0).getRoom() != null || position != 0) && (messages.get(0).getRoom() == null || position != 1)) &&
                    ChatMessage.isMessageSamePerson(message, messages.get(Math.max(0, position - 1))) &&
                    (message.type == 1 || message.type == 5)) {
                iconFront.setVisibility(View.INVISIBLE);
                // The height of 0 is what keeps a grouped row collapsed. The visibility set here
                // is overridden below for incoming rows.
                lp.height = 0;
                iconFront.setLayoutParams(lp);
                nameText.setVisibility(View.GONE);
            } else {
                iconFront.setVisibility(View.VISIBLE);
                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                iconFront.setLayoutParams(lp);
                // The sender's name shows only on incoming rows that are not system messages (type
                // 9) and whose roomID is not 0. Example: an incoming text in a room with roomID 7
                // shows the name, and a one-to-one message does not.
                nameText.setVisibility(!ClipboardUtils.isOutgoing(message) && message.type != 9 && message.roomID != 0 ? View.VISIBLE : View.GONE);
            }
            // This runs after the grouping decision and sets incoming avatars back to VISIBLE.
            // Grouped rows still take no space because their height stays at 0 from above.
            // Outgoing rows never show the avatar frame.
            if (!ClipboardUtils.isOutgoing(message)) {
                iconFront.setVisibility(View.VISIBLE);
                if (message.getRoom() == null) {
                    // The ProfileHeader objects are not kept, only their effect on iconFront.
                    // Without a room, the avatar always comes from contacts.get(0), so the contact
                    // list must not be empty. Type 19 rows use a fixed address string as the
                    // avatar's email.
                    ProfileHeader avatarViews = new ProfileHeader(context, host, contacts.get(0).avatar, contacts.get(0).color_code, contacts.get(0).name,
                            ProfileHeader.AvatarSize.SMALL,
                            message.type == 19 ? "post-requests@bot.example" : contacts.get(0).email, iconFront, ThemeColors.gray6,
                            false, null);
                } else {
                    // Looked up by the sender's email. The avatar tap reports this member through
                    // onMemberClick.
                    User currentFrontContact = findContact(message.email);
                    nameText.setText(currentFrontContact.name);
                    ProfileHeader avatarViewsFront = new ProfileHeader(context, host,
                            (currentFrontContact).avatar, (currentFrontContact).color_code, (currentFrontContact).name,
                            ProfileHeader.AvatarSize.SMALL,
                            message.type == 19 ? "post-requests@bot.example" : currentFrontContact.email, iconFront, ThemeColors.gray6,
                            false, v -> onMemberClick(currentFrontContact));
                }
            } else {
                iconFront.setVisibility(View.GONE);
                // Built even though the frame was just hidden, so the frame holds the user's own
                // avatar, drawn from the settings object.
                ProfileHeader avatarViews = new ProfileHeader(context, host,
                        host.getAvatarPath(), host.getThemeColor(), host.getDisplayName(),
                        ProfileHeader.AvatarSize.SMALL, host.getEmail(), iconFront, ThemeColors.gray6, false, null);
            }
            // The inner avatar view is hidden whenever it exists in the frame, after the avatar
            // has been built.
            if (iconFront.findViewById(R.id.ico_avatar) != null)
                (iconFront.findViewById(R.id.ico_avatar)).setVisibility(View.INVISIBLE);
            // Fires every time position 0 is bound, not only the first time, for example after
            // scrolling back to the top.
            if (position == 0 && eventListener != null) {
                eventListener.onFirstItemBound();
            }
            // Selection is looked up by adapter position, so the overlay follows the position and
            // not the message.
            if (!selectedItems.get(position, false)) {
                selectContainer.setVisibility(View.INVISIBLE);
            } else {
                selectContainer.setVisibility(View.VISIBLE);
            }
            // Runs last, after the overlay, so every row type gets its quote drawn from the same
            // message.
            bindQuote(message);
        }

        /**
         * Draws the reply preview. The layout is visible only when a quote id is present. If the
         * quoted message cannot be loaded, the code falls through to the "does not exist"
         * placeholder at the end.
         */
        private void bindQuote(ChatMessage message) {
            // Visible only when the quote id is non-null and non-empty. Both the no-quote case and
            // the missing-message case continue to the end of this method.
            replyLayout.setVisibility(message.getUniqueQuotedMessage() != null && !message.getUniqueQuotedMessage().isEmpty() ? View.VISIBLE : View.GONE);
            if (!message.getUniqueQuotedMessage().isEmpty()) {
                ChatMessage quoted = message.getMessageQuoted();
                if (quoted != null) {
                    // A tap on the preview reports the quoted message's id, which the listener can
                    // use to move to it.
                    replyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eventListener != null)
                                eventListener.onQuotedMessageClick(quoted.getId());
                        }
                    });

                    User currentFrontContact;
                    // A roomID of 0 means the quote comes from the one-to-one chat, so the single
                    // contact in contacts.get(0) is used.
                    if (quoted.roomID != 0) {
                        currentFrontContact = findContact(quoted.email);
                    } else {
                        currentFrontContact = contacts.get(0);
                    }

                    int color;
                    if (quoted.isMe) {
                        color = message.isMe ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.windowBackgroundDark);
                    } else {
                        color = !message.isMe ? ContextCompat.getColor(context, R.color.windowBackgroundDark) : currentFrontContact.color_code;
                    }
                    // My own quoted messages are labelled with the fixed "Yo" text rather than a
                    // name.
                    quotedUserText.setText(quoted.isMe ? "Yo" : currentFrontContact.name);
                    quotedUserText.setTextColor(color);
                    quoteLine.setBackgroundColor(color);
                    // This condition reduces to !message.isMe. Quotes inside incoming messages get
                    // the dark window color and quotes inside mine get the primary text color.
                    quotedText.setTextColor((quoted.isMe && !message.isMe) || !message.isMe ? ContextCompat.getColor(context, R.color.windowBackgroundDark) : ContextCompat.getColor(context, R.color.textColorPrimary));

                    // Each case rewrites both the rules it adds and the rules it removes, because
                    // these layout params persist on recycled views. Media, file and contact
                    // quotes put the text beside the thumbnail, aligned to its bottom. The default
                    // case puts the text back below the user name and hides the thumbnail. Voice,
                    // file and contact icons are 25 dp, and photo and sticker previews are 40 dp.
                    switch (quoted.type) {
                        case 6:
                            // The length is read from the quoted file's metadata each time this
                            // row binds.
                            quotedText.setText("Mensaje de voz: (" + getAudioDuration(quoted.attachmentPath) + ")");
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).width = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).height = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quoteLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            quotedImage.setVisibility(View.VISIBLE);
                            quotedImage.setImageResource(R.drawable.ic_mic);
                            quotedImage.setColorFilter(color);
                            break;
                        case 2:
                            quotedText.setText("Foto");
                            quotedImage.setColorFilter(null);
                            quotedImage.setVisibility(View.VISIBLE);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).width = ChatUtils.dpToPx(40.0f);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).height = ChatUtils.dpToPx(40.0f);
                            ((RelativeLayout.LayoutParams) quoteLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            if (quoted.attachmentPath != null && !quoted.attachmentPath.isEmpty()) {
                                // Loads through audioPlayerState as the Context, so
                                // setAudioPlayerState must have been called before this row binds.
                                Glide.with(audioPlayerState)
                                        .load(quoted.attachmentPath)
                                        .asBitmap()
                                        .fitCenter()
                                        .error(R.drawable.ic_image_black_24dp)
                                        .into(new BitmapImageViewTarget(quotedImage) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(audioPlayerState.getResources(), resource);
                                                // setCornerRadius takes pixels, not dp, so the
                                                // visible rounding changes with screen density. The
                                                // same holds for the 15 and 35 radii elsewhere.
                                                circularBitmapDrawable.setCornerRadius(10.0f);
                                                quotedImage.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                            }
                            break;
                        case 21:
                            quotedText.setText("Sticker");
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).width = ChatUtils.dpToPx(40.0f);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).height = ChatUtils.dpToPx(40.0f);
                            ((RelativeLayout.LayoutParams) quoteLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            quotedImage.setVisibility(View.VISIBLE);
                            // A sticker quote with a stored file shows that file. Otherwise it
                            // shows the sticker found from the quoted text, or the generic image
                            // icon when no sticker matches.
                            Sticker sticker = new StickerLookup(audioPlayerState).getSticker(quoted.getMessage());
                            if (quoted.attachmentPath != null && !quoted.attachmentPath.isEmpty()) {
                                Glide.with(audioPlayerState)
                                        .load(quoted.attachmentPath)
                                        .asBitmap()
                                        .fitCenter()
                                        .error(R.drawable.ic_image_black_24dp)
                                        .into(new BitmapImageViewTarget(quotedImage) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(audioPlayerState.getResources(), resource);
                                                circularBitmapDrawable.setCornerRadius(15.0f);
                                                quotedImage.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                            } else {
                                if (sticker != null) {
                                    Log.d(LOG_TAG, "sticker " + sticker.getIconRes());
                                    quotedImage.setImageResource(sticker.getIconRes());
                                } else {
                                    Glide.clear(quotedImage);
                                    quotedImage.setImageResource(R.drawable.ic_image_black_24dp);
                                }
                            }
                            quotedImage.setColorFilter(null);
                            break;
                        case 14:
                            quotedText.setText(quoted.attachmentName);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).width = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).height = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quoteLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            quotedImage.setVisibility(View.VISIBLE);
                            // The icon comes from the quoted file name's extension, the same
                            // lookup the file row uses for its own icon.
                            int id = FileNameUtils.iconResFor(FileNameUtils.extensionOf(quoted.attachmentName));
                            quotedImage.setImageResource(id);
                            quotedImage.setColorFilter(null);
                            break;
                        case 4:
                            quotedText.setText("Contacto: " + quoted.getMessage());
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).width = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quotedImage.getLayoutParams()).height = ChatUtils.dpToPx(25.0f);
                            ((RelativeLayout.LayoutParams) quoteLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.END_OF, R.id.pictureQuoted);
                            ((RelativeLayout.LayoutParams) quotedText.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pictureQuoted);
                            quotedImage.setVisibility(View.VISIBLE);
                            quotedImage.setImageResource(R.drawable.ic_siju_icon_chat_b_contactos);
                            quotedImage.setColorFilter(color);
                            break;
                        // Text and any other types: the text goes back under the user name and the
                        // thumbnail is hidden, but it is still given a 25 dp size so the params
                        // stay defined.
                        default:
                            (((RelativeLayout.LayoutParams) quotedImage.getLayoutParams())).width = ChatUtils.dpToPx(25.0f);
                            (((RelativeLayout.LayoutParams) quotedImage.getLayoutParams())).height = ChatUtils.dpToPx(25.0f);
                            (((RelativeLayout.LayoutParams) quoteLine.getLayoutParams())).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textQuoted);
                            (((RelativeLayout.LayoutParams) quotedText.getLayoutParams())).addRule(RelativeLayout.ALIGN_START, R.id.quotedUser);
                            (((RelativeLayout.LayoutParams) quotedText.getLayoutParams())).addRule(RelativeLayout.BELOW, R.id.quotedUser);
                            (((RelativeLayout.LayoutParams) quotedText.getLayoutParams())).removeRule(RelativeLayout.END_OF);
                            (((RelativeLayout.LayoutParams) quotedText.getLayoutParams())).removeRule(RelativeLayout.ALIGN_BOTTOM);
                            quotedText.setText(quoted.message);
                            quotedImage.setVisibility(View.GONE);
                            quotedImage.setColorFilter(null);
                            break;
                    }
                    // Returns before the placeholder code below, so a quote that loaded is never
                    // overwritten by the "does not exist" text.
                    return;
                }
            }
            // Reached both when there is no quote and when the quoted message is missing. Clearing
            // the click listener keeps a recycled row from opening the previous row's quote. The
            // placeholder text only shows when the layout is visible, which is the missing-message
            // case.
            replyLayout.setOnClickListener(null);
            quotedText.setText("El mensaje no existe");
            quotedUserText.setText("Desconocido");
            quotedUserText.setTextColor(ContextCompat.getColor(context, R.color.windowBackgroundDark));
            quoteLine.setBackgroundColor(ContextCompat.getColor(context, R.color.windowBackgroundDark));
            quotedText.setTextColor(ContextCompat.getColor(context, R.color.windowBackgroundDark));
        }
    }
}
