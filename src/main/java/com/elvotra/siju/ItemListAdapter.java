/*
 * Binds a list of OptionItem objects to RecyclerView rows, inflating either a layout given by the
 * caller or a default one. Each row shows the item's icon when it has one and its name in upper
 * case. Clicks on the container view go to an optional listener with the item and its position.
 */
package com.elvotra.siju;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.content.OptionItem;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<OptionItem> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(OptionItem item, int position);
    }

    /**
     * 0 means no custom layout was given, so createItemViewHolder falls back to
     * R.layout.ia_zodiac_item.
     */
    @LayoutRes
    private int layoutRes = 0;


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconView;
        final TextView titleView;
        final CardView container;


        /**
         * Any layout used must contain R.id.title and R.id.container, which binding uses without
         * null checks; R.id.icon may be absent.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            container = itemView.findViewById(R.id.container);
        }
    }

    public ItemListAdapter(Context context, List<OptionItem> items) {
        this.items = items;
        this.context = context;
    }

    public ItemListAdapter(Context context, List<OptionItem> items, @LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        listener = onItemClickListener;
    }

    public void bindViewHolder(final ItemViewHolder holder, final int position) {
        final OptionItem item = items.get(position);

        if (holder.iconView != null) {
            // An icon resource of 0 hides the icon (GONE) and clears its drawable, so a recycled
            // row does not show the previous item's icon.
            if (item.getIconRes() != 0) {
                holder.iconView.setImageResource(item.getIconRes());
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setImageDrawable(null);
                holder.iconView.setVisibility(View.GONE);
            }
        }
        holder.titleView.setText(item.getName().toUpperCase());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item, position);

            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        bindViewHolder(itemViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (layoutRes != 0) {

            // No parent is passed to inflate, so the XML root's layout_ attributes are not
            // applied.
            View itemView = View.inflate(parent.getContext(), layoutRes, null);
            return new ItemViewHolder(itemView);

        }
        View itemView = View.inflate(parent.getContext(), R.layout.ia_zodiac_item, null);
        return new ItemViewHolder(itemView);
    }

}
