/*
 * Feeds a RecyclerView with conversation rows built in code, plus one trailing progress row that
 * counts only while the loading flag is set. Any position at or past items.size() is that progress
 * row, and binding it asks the listener for more data unless the list is a search list. Selection
 * is stored as row positions, so insertChat and removeChat shift it, while the silent removal and
 * clearChats leave redrawing to the caller. A scroll listener passes the scroll direction to the
 * same listener. Two small nested adapters share a base class that shows a strip of users and
 * reports taps.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The conversation list: one row per 1:1 chat or room (its last message), an optional loading row
 * at the end, the selection of rows, and the search text to highlight. Rows are views built here.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the screen that owns the list; a tap reaches onItemClick while any row is
     * selected and onChatClick otherwise.
     */
    public interface OnChatActionListener {
        void onLoadMore();

        void onItemClick(int position);

        void onChatClick(ChatMessage chat, View v, int position);

        void onChatLongClick(ChatMessage chat, ChatRoom chatRoom, int position);

        void onScrollUp();

        void onScrollDown();
    }

    public interface OnFavoriteClickListener {
        void onFavoriteClick(User user, int position);
    }

    public interface OnPublicProfileClickListener {
        void onPublicProfileClick(User user, int position);
    }

    /**
     * Positions below items.size() get TYPE_CHAT and the single position after them gets
     * TYPE_LOADING.
     */
    private static final int TYPE_CHAT = 0;
    private static final int TYPE_LOADING = 1;

    /**
     * The caller's list object is stored as passed, not copied, so a change made to it outside
     * this class needs its own notify call.
     */
    public List<ChatMessage> items;

    private final AppSettings settings;
    private final boolean isSearch;
    /**
     * Holds row positions, not messages, so an entry stays on the same chat only when rows move
     * through insertChat or removeChat.
     */
    private final List<Integer> selected = new ArrayList<>();
    /** Positions whose selection changed since the last clearSelectionHistory(). */
    private final List<Integer> selectionHistory = new ArrayList<>();
    private OnChatActionListener chatListener;
    /**
     * Adds one to getItemCount while true, which makes the progress row exist.
     */
    private boolean loading;
    /**
     * Never null, because setFilter maps null to the empty string; an empty filter turns
     * highlighting off.
     */
    private String filter = "";

    public ChatListAdapter(FragmentActivity activity, List<ChatMessage> items, AppSettings settings,
                        RecyclerView recyclerView, boolean isSearch) {
        this.items = items;
        this.settings = settings;
        this.isSearch = isSearch;
        // With a null RecyclerView no scroll callbacks are ever sent.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    // The listener can be set after construction, so it is checked on every
                    // scroll; a dy of 0 reports nothing.
                    if (chatListener == null) {
                        return;
                    }
                    if (dy > 0) {
                        chatListener.onScrollDown();
                    } else if (dy < 0) {
                        chatListener.onScrollUp();
                    }
                }
            });
        }
    }

    public void setChatListener(OnChatActionListener listener) {
        this.chatListener = listener;
    }

    // region Rows

    public void addChat(ChatMessage chat) {
        items.add(chat);
        // After the add the new row is the last chat, so its index is size minus one, still before
        // any progress row.
        notifyItemInserted(items.size() - 1);
    }

    public void addChats(List<ChatMessage> chats) {
        // Taken before addAll so the range starts at the first new row; 5 existing chats plus 3
        // new gives start 5 and count 3.
        int start = items.size();
        items.addAll(chats);
        notifyItemRangeInserted(start, chats.size());
    }

    public void insertChat(int position, ChatMessage chat) {
        items.add(position, chat);
        // Moves later selections down one, so with {2, 5} selected an insert at 3 leaves {2, 6}.
        shiftSelected(position, 1);
        notifyItemInserted(position);
    }

    public void removeChat(int position) {
        items.remove(position);
        // The removed row leaves the selection and later rows move up, so {1, 3, 5} with row 3
        // removed becomes {1, 4}.
        shiftSelected(position, -1);
        notifyItemRemoved(position);
    }

    /** Moves selected positions at or after the given one by delta; a removed row leaves the selection. */
    private void shiftSelected(int from, int delta) {
        // Walks backwards because remove(i) shifts the later entries, and a forward walk would
        // skip the entry after a removed one.
        for (int i = selected.size() - 1; i >= 0; i--) {
            int p = selected.get(i);
            if (delta < 0 && p == from) {
                selected.remove(i);
            } else if (p >= from) {
                selected.set(i, p + delta);
            }
        }
    }

    /** Removes the row without telling the list; the caller redraws. */
    public void removeChatSilently(int position) {
        // Unlike removeChat, the selected positions are not shifted here.
        items.remove(position);
    }

    /** Empties the list; the caller redraws. */
    public void clearChats() {
        items.clear();
        selected.clear();
        selectionHistory.clear();
        // Reset without a notify, like the rest of this method, so the caller's redraw also drops
        // the progress row.
        loading = false;
    }

    public void showLoadingItem() {
        // The guard keeps a second call from adding a second progress row.
        if (!loading) {
            loading = true;
            // items.size() is the progress row's index because it always sits right after the last
            // chat.
            notifyItemInserted(items.size());
        }
    }

    public void removeLoadingItem() {
        if (loading) {
            loading = false;
            // The flag is cleared first so getItemCount already excludes the row, and items.size()
            // is still the index it had.
            notifyItemRemoved(items.size());
        }
    }

    /** The text the search rows highlight. */
    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
        // Every row is redrawn because any preview may now need its matches in bold.
        notifyDataSetChanged();
    }

    // endregion

    // region Selection

    public void toggleSelection(int position) {
        // Boxed so that remove takes out the value rather than the element at that index.
        Integer boxed = position;
        if (selected.contains(boxed)) {
            selected.remove(boxed);
        } else {
            selected.add(boxed);
        }
        // The history keeps each position once, however many times it is toggled.
        if (!selectionHistory.contains(boxed)) {
            selectionHistory.add(boxed);
        }
        // Only this row rebinds, and its background then shows the new state.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        // Copied so sorting and caller changes leave the stored selection alone; the stored order
        // is the order of toggling.
        List<Integer> positions = new ArrayList<>(selected);
        Collections.sort(positions);
        return positions;
    }

    public void clearSelection() {
        selected.clear();
        selectionHistory.clear();
        notifyDataSetChanged();
    }

    /** Forgets which rows changed selection; the selection itself stays. */
    public void clearSelectionHistory() {
        selectionHistory.clear();
    }

    // endregion

    @Override
    public int getItemCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? TYPE_LOADING : TYPE_CHAT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == TYPE_LOADING) {
            LinearLayout box = new LinearLayout(context);
            box.setGravity(Gravity.CENTER);
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView(new ProgressBar(context));
            return new LoadingHolder(box);
        }
        return new ChatHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingHolder) {
            // Binding the progress row means the end of the list is on screen; each new bind of it
            // calls onLoadMore again.
            if (chatListener != null && !isSearch) {
                chatListener.onLoadMore();
            }
            return;
        }
        ((ChatHolder) holder).bind(items.get(position), position);
    }

    /**
     * A conversation row: the contact's (or room's) avatar, its name, the preview of the last
     * message (hidden for a protected chat), its time, and its state: the delivery mark of a
     * message of ours, or a dot and bold text for a received message not yet seen.
     */
    private class ChatHolder extends RecyclerView.ViewHolder {
        final LinearLayout content;
        final RelativeLayout avatar;
        final TextView title;
        final TextView preview;
        final TextView time;
        final ImageView status;

        ChatHolder(Context context) {
            super(new LinearLayout(context));
            // Twelve dp converted to pixels for this screen, reused as padding, as the avatar
            // margin and as the side column's start padding.
            int pad = dp(context, 12);
            content = (LinearLayout) itemView;
            // The ids let the views be found by findViewById, as the user strips below do with
            // name and icon_front.
            content.setId(R.id.content_item);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(pad, pad, pad, pad);
            content.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            avatar = new RelativeLayout(context);
            avatar.setId(R.id.icon_front);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            avatarParams.setMarginEnd(pad);
            content.addView(avatar, avatarParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column whatever the avatar and the side column
            // leave, so long names and previews are cut with an ellipsis instead of pushing the
            // time out of view.
            content.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            title = new TextView(context);
            title.setId(R.id.name);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            preview = new TextView(context);
            preview.setId(R.id.lastmessage);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title);
            texts.addView(preview);

            LinearLayout side = new LinearLayout(context);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            side.setPaddingRelative(pad, 0, 0, 0);
            content.addView(side, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            time = new TextView(context);
            time.setId(R.id.time);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            time.setSingleLine(true);
            status = new ImageView(context);
            status.setId(R.id.icon_status);
            side.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The status icon is fixed at a 16 dp square whatever drawable it shows.
            side.addView(status, new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)));
        }

        void bind(final ChatMessage chat, final int position) {
            Context context = itemView.getContext();
            // A room id of 0 marks a 1:1 chat, and only a non-zero id looks up the room.
            final ChatRoom room = chat.getRoomId() != 0 ? chat.getRoom() : null;
            User user = chat.getUser(context);
            // Falls back to the chat's e-mail when the user is missing or has an empty name.
            String sender = user != null && user.name != null && !user.name.isEmpty() ? user.name : chat.email;
            String name = room != null ? room.getName() : sender;
            // A null settings object gives the light-theme colours.
            boolean dark = settings != null && settings.isDarkTheme();
            boolean isSelected = selected.contains(position);
            // Only a received message with state 3 counts as unread; it makes the title and
            // preview bold, colours the time with the primary colour and shows a dot.
            boolean unread = !chat.isMe && chat.state == 3;

            if (room != null) {
                // A room passes its name where a 1:1 chat passes the e-mail, and the header draws
                // into the avatar container with the selected state.
                new ProfileHeader(context, settings, room.getPicture(), 0, name, ProfileHeader.AvatarSize.MEDIUM,
                        name == null ? "" : name, avatar, null, isSelected, null);
            } else {
                new ProfileHeader(context, settings, user != null ? user.getBestPictureProfileLocalPath() : "", 0,
                        name == null ? "" : name, ProfileHeader.AvatarSize.MEDIUM, chat.email, avatar, null, isSelected, null);
            }

            title.setText(name == null ? "" : name);
            title.setTextColor(dark ? ThemeColors.white : ThemeColors.softBlack);
            title.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            CharSequence text = MessagingController.getInstance(context, settings).buildPreviewText(chat, !isSearch, sender);
            // With a filter the preview is rebuilt from plain text, so any styling in the built
            // preview is replaced by the bold matches.
            preview.setText(filter.isEmpty() ? text : highlight(text.toString()));
            preview.setTextColor(dark ? ThemeColors.grayLighter : Color.DKGRAY);
            preview.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // A missing date leaves the time empty instead of failing in the formatter.
            time.setText(chat.dateTime == null ? "" : ChatMessage.timeSeparatorStyle(chat.dateTime, context, true, false));
            time.setTextColor(unread ? ThemeColors.primary : (dark ? ThemeColors.grayLighter : Color.DKGRAY));
            bindStatus(chat, unread);
            // Rows are reused, so the background is set on every bind, transparent when not
            // selected.
            content.setBackgroundColor(isSelected
                    ? (dark ? Color.DKGRAY : ThemeColors.gray8) : Color.TRANSPARENT);

            content.setOnClickListener(v -> {
                // The position is read at tap time because the bound position goes stale once rows
                // move; NO_POSITION means the row is no longer in the adapter.
                int pos = getAdapterPosition();
                if (chatListener == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // While any row is selected a tap goes to onItemClick rather than opening the
                // chat.
                if (getSelectedCount() > 0) {
                    chatListener.onItemClick(pos);
                } else {
                    chatListener.onChatClick(chat, v, pos);
                }
            });
            content.setOnLongClickListener(v -> {
                int pos = getAdapterPosition();
                if (chatListener == null || pos == RecyclerView.NO_POSITION) {
                    return false;
                }
                chatListener.onChatLongClick(chat, room, pos);
                // Returning true consumes the long press so no click follows it.
                return true;
            });
        }

        /** The marks the chat screen shows on a message of ours (ChatMessage.state); a dot when unread. */
        private void bindStatus(ChatMessage chat, boolean unread) {
            // Holders are reused, so the tint and visibility left by an earlier bind are reset
            // first.
            status.clearColorFilter();
            status.setVisibility(View.VISIBLE);
            // The unread dot takes precedence over any state of the message.
            if (unread) {
                status.setImageResource(R.drawable.circle_blue);
            } else if (!chat.isMe) {
                status.setImageDrawable(null);
                status.setVisibility(View.GONE);
            } else if (chat.state == 0) {
                status.setImageResource(R.drawable.ic_alert);
                status.setColorFilter(Color.RED);
            } else if (chat.state == 1) {
                status.setImageResource(R.drawable.ic_siju_icon_chat_palomita_100px);
                status.setColorFilter(ThemeColors.grayLighter);
            } else if (chat.state == 2) {
                status.setImageResource(R.drawable.ic_query_builder_black_24dp);
                status.setColorFilter(ThemeColors.grayLighter);
            } else if (chat.state == 4) {
                status.setImageResource(R.drawable.ic_siju_icon_chat_palomitadoble_100px);
                status.setColorFilter(ThemeColors.grayLighter);
            } else if (chat.state == 5) {
                status.setImageResource(R.drawable.ic_siju_icon_chat_palomitadoble_100px);
                status.setColorFilter(ThemeColors.primary);
            } else {
                status.setImageDrawable(null);
                status.setVisibility(View.GONE);
            }
        }
    }

    private static int dp(Context context, int value) {
        // The cast truncates the pixel value; 16 dp at a density of 1.5 gives 24 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** The message with each occurrence of the search text in bold. */
    private CharSequence highlight(String text) {
        // Null gives an empty text rather than an exception.
        if (text == null) {
            return "";
        }
        if (filter.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // Both sides are lowercased with Locale.ROOT, so the match ignores case and does not
        // depend on the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        String needle = filter.toLowerCase(Locale.ROOT);
        // For the text Hello hello and the filter HEL, matches are found at 0 and 6, giving bold
        // spans over 0 to 3 and 6 to 9.
        int from = lower.indexOf(needle);
        while (from >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), from, from + needle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts after the end of the match, so overlapping matches are
            // skipped: aa in aaa bolds only the first two letters.
            from = lower.indexOf(needle, from + needle.length());
        }
        return spannable;
    }

    /**
     * Carries only the progress view built in onCreateViewHolder.
     */
    private static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A horizontal strip of users, used by the favourites list (avatar and name, ViewFactory's
     * favourite item) and the public-profile list (picture and name, its public-profile item).
     */
    abstract static class UserStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Passed to the avatar drawing of the subclasses.
         */
        final AppSettings settings;
        /**
         * Replaced whole by setUsers; null shows an empty strip.
         */
        List<User> users;

        UserStripAdapter(AppSettings settings, List<User> users) {
            this.settings = settings;
            this.users = users;
        }

        public void setUsers(List<User> users) {
            this.users = users;
            notifyDataSetChanged();
        }

        abstract void onUserClick(User user, int position);

        abstract View createItemView(Context context);

        /** Shows the user's picture (or letter avatar) in the item's icon_front view. */
        abstract void bindAvatar(View icon, User user, String name);

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous subclass is used because ViewHolder is abstract, and all lookups go
            // through the item view's name and icon_front ids.
            return new RecyclerView.ViewHolder(createItemView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final User user = users.get(position);
            // Same fallback as the chat rows: the e-mail stands in for a missing or empty name.
            String name = user.name != null && !user.name.isEmpty() ? user.name : user.email;
            TextView label = holder.itemView.findViewById(R.id.name);
            label.setText(name);
            bindAvatar(holder.itemView.findViewById(R.id.icon_front), user, name);
            holder.itemView.setOnClickListener(v -> {
                // The user is looked up again at tap time, so a list replaced by setUsers reports
                // the user now at that position.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onUserClick(users.get(pos), pos);
                }
            });
        }
    }

    public static class FavoriteAdapter extends UserStripAdapter {
        private OnFavoriteClickListener listener;

        public FavoriteAdapter(Context context, AppSettings settings, List<User> users) {
            super(settings, users);
        }

        public void setFavoriteClickListener(OnFavoriteClickListener listener) {
            this.listener = listener;
        }

        @Override
        View createItemView(Context context) {
            return ViewFactory.createFavoriteItemView(context);
        }

        @Override
        void bindAvatar(View icon, User user, String name) {
            // The cast needs the favourite item's icon_front to be a RelativeLayout; the header
            // draws into it with the user's colour code and is never shown as selected.
            new ProfileHeader(icon.getContext(), settings, user.getBestPictureProfileLocalPath(), user.color_code, name,
                    ProfileHeader.AvatarSize.MEDIUM, user.email, (RelativeLayout) icon, null, false, null);
        }

        @Override
        void onUserClick(User user, int position) {
            if (listener != null) {
                listener.onFavoriteClick(user, position);
            }
        }
    }

    public static class PublicProfileAdapter extends UserStripAdapter {
        private OnPublicProfileClickListener listener;

        public PublicProfileAdapter(Context context, AppSettings settings, List<User> users) {
            super(settings, users);
        }

        public void setPublicProfileClickListener(OnPublicProfileClickListener listener) {
            this.listener = listener;
        }

        @Override
        View createItemView(Context context) {
            return ViewFactory.createPublicProfileItemView(context);
        }

        @Override
        void bindAvatar(View icon, User user, String name) {
            // Glide loads the local picture into the view, cropped to fill it, so icon_front must
            // be an ImageView here.
            Glide.with(icon.getContext()).load(user.getBestPictureProfileLocalPath()).centerCrop().into((ImageView) icon);
        }

        @Override
        void onUserClick(User user, int position) {
            if (listener != null) {
                listener.onPublicProfileClick(user, position);
            }
        }
    }
}
