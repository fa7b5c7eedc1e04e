/*
 * Shows each entry of the given list as a card, and builds every card in code as a vertical
 * LinearLayout holding two TextViews. On bind, a post fills the card with its title and its price.
 * A null entry instead turns the two texts into buttons that start PostCreateActivity and
 * SubscriptionCreateActivity. A tap on a post card goes to the listener set through setListener,
 * together with the card's position at tap time. The list is held by reference, so whoever changes
 * it must notify the adapter.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.ChatMessage;
import com.elvotra.siju.ChatUtils;
import com.elvotra.siju.content.Currency;

import java.util.List;

/**
 * The posts found for a chat's post search (type 19 rows), one card each: title and price. A null
 * entry at the end is the card to publish a post of one's own or to subscribe to the feed.
 */
public class PostResultsAdapter extends RecyclerView.Adapter<PostResultsAdapter.ResultViewHolder> {

    public interface PostResultsListener {
        /**
         * Called with the tapped post and the holder's adapter position at the moment of the tap.
         */
        void onPostSelected(PostDraft post, int position);
    }

    private final Context context;
    private final List<PostDraft> posts;
    /**
     * Optional; while it is null, taps on post cards do nothing.
     */
    private PostResultsListener listener;

    public PostResultsAdapter(Context context, List<PostDraft> posts, ChatMessage message, String valueJson) {
        this.context = context;
        this.posts = posts;
    }

    public void setListener(PostResultsListener listener) {
        this.listener = listener;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = ChatUtils.dpToPx(8);
        card.setPadding(padding, padding, padding, padding);
        // The card is 160 dp wide and wraps its height around the two lines of text.
        card.setLayoutParams(new RecyclerView.LayoutParams(ChatUtils.dpToPx(160), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView first = new TextView(context);
        TextView second = new TextView(context);
        card.addView(first);
        card.addView(second);
        return new ResultViewHolder(card, first, second);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        final PostDraft post = posts.get(position);
        // Holders are recycled between the action card and post cards, so each branch resets every
        // click listener the other branch sets. Without these resets, a recycled post card could
        // still open the create screens, or an action card could still report a post.
        if (post == null) {
            holder.first.setText("Publicar");
            holder.first.setOnClickListener(v -> context.startActivity(new Intent(context, PostCreateActivity.class)));
            holder.second.setText("Suscribirse");
            holder.second.setOnClickListener(v -> context.startActivity(new Intent(context, SubscriptionCreateActivity.class)));
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.first.setText(post.title);
        holder.first.setOnClickListener(null);
        // The amount and the currency name are joined by one space, for example price 25 followed
        // by whatever Currency.getCurrencyName returns for post.currency.
        holder.second.setText(post.price + " " + Currency.getCurrencyName(post.currency));
        holder.second.setOnClickListener(null);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read when the click happens, not when the card was bound, so it
                // stays correct after items move; while the item is being removed it can be
                // RecyclerView.NO_POSITION.
                listener.onPostSelected(post, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Keeps the two text views so that binding never has to search the card for them.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder {
        final TextView first;
        final TextView second;

        ResultViewHolder(View itemView, TextView first, TextView second) {
            super(itemView);
            this.first = first;
            this.second = second;
        }
    }
}
