package com.elvotra.siju;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The conversation list: one row per 1:1 chat or room (its last message), an optional loading row
 * at the end, the selection of rows, and the search text to highlight. Rows are plain views built
 * here; the full conversation row belongs to the chat-list work.
 */
public class ChatAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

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

    private static final int TYPE_CHAT = 0;
    private static final int TYPE_LOADING = 1;

    public List<ChatMessage> items;

    private final AppSettings settings;
    private final boolean isSearch;
    private final List<Integer> selected = new ArrayList<>();
    /** Positions whose selection changed since the last clearSelectionHistory(). */
    private final List<Integer> selectionHistory = new ArrayList<>();
    private OnChatActionListener chatListener;
    private boolean loading;
    private String filter = "";

    public ChatAdapter2(FragmentActivity activity, List<ChatMessage> items, AppSettings settings,
                        RecyclerView recyclerView, boolean isSearch) {
        this.items = items;
        this.settings = settings;
        this.isSearch = isSearch;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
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
        notifyItemInserted(items.size() - 1);
    }

    public void addChats(List<ChatMessage> chats) {
        int start = items.size();
        items.addAll(chats);
        notifyItemRangeInserted(start, chats.size());
    }

    public void insertChat(int position, ChatMessage chat) {
        items.add(position, chat);
        notifyItemInserted(position);
    }

    public void removeChat(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /** Removes the row without telling the list; the caller redraws. */
    public void removeChatSilently(int position) {
        items.remove(position);
    }

    /** Empties the list; the caller redraws. */
    public void clearChats() {
        items.clear();
        selected.clear();
        selectionHistory.clear();
        loading = false;
    }

    public void showLoadingItem() {
        if (!loading) {
            loading = true;
            notifyItemInserted(items.size());
        }
    }

    public void removeLoadingItem() {
        if (loading) {
            loading = false;
            notifyItemRemoved(items.size());
        }
    }

    /** The text the search rows highlight. */
    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
        notifyDataSetChanged();
    }

    // endregion

    // region Selection

    public void toggleSelection(int position) {
        Integer boxed = position;
        if (selected.contains(boxed)) {
            selected.remove(boxed);
        } else {
            selected.add(boxed);
        }
        if (!selectionHistory.contains(boxed)) {
            selectionHistory.add(boxed);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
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
            if (chatListener != null && !isSearch) {
                chatListener.onLoadMore();
            }
            return;
        }
        ((ChatHolder) holder).bind(items.get(position), position);
    }

    private class ChatHolder extends RecyclerView.ViewHolder {
        final LinearLayout content;
        final TextView title;
        final TextView preview;

        ChatHolder(Context context) {
            super(new LinearLayout(context));
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            content = (LinearLayout) itemView;
            content.setId(R.id.content_item);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad, pad, pad);
            content.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setSingleLine(true);
            preview = new TextView(context);
            preview.setSingleLine(true);
            content.addView(title);
            content.addView(preview);
        }

        void bind(final ChatMessage chat, final int position) {
            final ChatRoom room = chat.getRoomId() != 0 ? chat.getRoom() : null;
            String name;
            if (room != null) {
                name = room.getName();
            } else if (chat.user != null && chat.user.name != null && !chat.user.name.isEmpty()) {
                name = chat.user.name;
            } else {
                name = chat.email;
            }
            boolean dark = settings != null && settings.isDarkTheme();
            title.setText(name == null ? "" : name);
            title.setTextColor(dark ? ThemeColors.white : ThemeColors.softBlack);
            preview.setText(highlight(chat.getMessage()));
            preview.setTextColor(dark ? ThemeColors.grayLighter : Color.DKGRAY);
            content.setBackgroundColor(selected.contains(position)
                    ? (dark ? Color.DKGRAY : ThemeColors.gray8) : Color.TRANSPARENT);

            content.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (chatListener == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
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
                return true;
            });
        }
    }

    /** The message with each occurrence of the search text in bold. */
    private CharSequence highlight(String text) {
        if (text == null) {
            return "";
        }
        if (filter.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        String needle = filter.toLowerCase(Locale.ROOT);
        int from = lower.indexOf(needle);
        while (from >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), from, from + needle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = lower.indexOf(needle, from + needle.length());
        }
        return spannable;
    }

    private static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    /** A horizontal strip of user names, used by the favourites and public-profile lists. */
    abstract static class UserStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final AppSettings settings;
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

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView label = new TextView(parent.getContext());
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    parent.getContext().getResources().getDisplayMetrics());
            label.setPadding(pad, pad, pad, pad);
            label.setSingleLine(true);
            return new RecyclerView.ViewHolder(label) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final User user = users.get(position);
            TextView label = (TextView) holder.itemView;
            label.setText(user.name != null && !user.name.isEmpty() ? user.name : user.email);
            label.setTextColor(settings != null && settings.isDarkTheme() ? ThemeColors.white : ThemeColors.softBlack);
            label.setOnClickListener(v -> {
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
        void onUserClick(User user, int position) {
            if (listener != null) {
                listener.onPublicProfileClick(user, position);
            }
        }
    }
}
