/*
 * Shows subscription types as RecyclerView rows with an icon, title and description, and
 * highlights one selected row by swapping the icon's circle background. onBindViewHolder binds
 * text, then icon, then click handling. Row views come from ViewFactory, and the holder finds
 * their parts by id. Clicks go to an optional listener, and the caller moves the highlight with
 * setSelectedPosition.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.Post.SubscriptionType;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class SubscriptionAdapter extends RecyclerView.Adapter {
    private final Context context;
    private int selectedPosition;
    private final List<SubscriptionType> items;
    private OnClickItemListener listener;
    /**
     * Read only for its theme style, to choose text colors for light or dark themes.
     */
    private AppSettings themeSource;

    public SubscriptionAdapter(Context context, List<SubscriptionType> items, AppSettings themeSource) {
        this.items = items;
        this.context = context;
        this.themeSource=themeSource;

    }

    /**
     * Font, style and colors are set again on every bind because rows are recycled between items.
     */
    private void bindText(SubscriptionType item, final SubscriptionViewHolder holder) {
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        CalligraphyUtils.applyFontToTextView(context, holder.title, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, holder.description, "fonts/MyriadPro-Regular.ttf");
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.NORMAL);
        holder.description.setTypeface(holder.description.getTypeface(), Typeface.NORMAL);

        // Any theme other than AppThemeLight gets the dark-theme colors.
        if(themeSource.getThemeStyle()== R.style.AppThemeLight) {
            holder.title.setTextColor(ThemeColors.softBlack);
            holder.description.setTextColor(ContextCompat.getColor(context,R.color.dark_gray));
        }else {
            holder.title.setTextColor(ContextCompat.getColor(context,R.color.light_gray));
            holder.description.setTextColor(ThemeColors.midGray97);
        }
    }

    /**
     * The position captured at bind time goes to the listener along with the item and the clicked
     * view.
     */
    private void bindClickListener(final SubscriptionType item, final SubscriptionViewHolder holder, final int position) {
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClickItem(item, v,position);
            }
        });
    }

    private void bindIcon(SubscriptionViewHolder holder, SubscriptionType itemSubscription, int pos) {
        holder.icon.setImageResource(itemSubscription.icon);
        // The selected row's icon sits on a blue circle and every other row's on a gray one, and
        // both cases are set on each bind so recycled rows do not keep a stale highlight.
        holder.icon.setBackgroundResource((selectedPosition == pos) ? R.drawable.circle_blue : R.drawable.circle_gray);
    }

    /**
     * Rebinds all rows so the old and the new selection both redraw.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setOnClickItemListener(OnClickItemListener itemListener) {
        listener = itemListener;
    }

    public interface OnClickItemListener {
        void onClickItem(SubscriptionType item, View view,int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SubscriptionType item = items.get(position);
        final SubscriptionViewHolder itemViewHolder = (SubscriptionViewHolder) holder;
        bindText(item, itemViewHolder);
        bindIcon(itemViewHolder, item, position);
        bindClickListener(item, itemViewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = ViewFactory.createSubscriptionTypeView(context);
        return new SubscriptionViewHolder(itemView);
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final RelativeLayout content;


        /**
         * The view passed in must contain these four ids, which binding uses without null checks.
         */
        public SubscriptionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ico_type);
            title = itemView.findViewById(R.id.title_type);
            description = itemView.findViewById(R.id.description_type);
            content = itemView.findViewById(R.id.subscriptions_type_content);
        }
    }
}
