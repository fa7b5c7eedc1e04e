/*
 * Supplies a RecyclerView with one card per entry of an array of drawable resource ids and marks
 * one selected position with a small check-mark overlay. onCreateViewHolder builds each card
 * entirely in code and gives the inner views the ids the holder then looks up. onBindViewHolder
 * sets the image, padding and check-mark visibility for a position, and wires a click that reports
 * the resource id and position to an optional listener. The caller moves the check mark with
 * setSelectedPosition.
 */
package com.elvotra.siju;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ImageChoiceAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Drawable resource ids, one per item; the array length is the item count, and the entry at
     * index 0 is reported on click but never drawn.
     */
    private Integer[] icons;
    /**
     * The one position drawn with the check mark; it starts at 0 and is not checked against the
     * array length.
     */
    private int selectedPosition;
    private OnImageClickListener listener;

    /**
     * Rebinds every item so the check mark leaves the old position as well as appearing on the new
     * one.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundView;
        ImageView selectedIcon;


        ImageViewHolder(View itemView) {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.background_item);
            selectedIcon = itemView.findViewById(R.id.ico_selected);
        }
    }

    ImageChoiceAdapter(Context context, Integer[] icons) {
        this.context = context;
        this.icons = icons;
    }

    void setOnItemClickListener(OnImageClickListener onItemClickListener) {
        listener = onItemClickListener;
    }

    public void bindViewHolder(final ImageViewHolder holder, final int position) {
        final int iconRes = icons[position];

        // Position 0 is a plain gray tile with no image, and other positions show their drawable
        // and drop the background, because a recycled holder may carry either.
        if (position == 0) {
            holder.backgroundView.setBackgroundColor(ThemeColors.gray6);
            holder.backgroundView.setImageDrawable(null);
        } else {
            holder.backgroundView.setImageResource(iconRes);
            holder.backgroundView.setBackground(null);
        }
        // The last item gets an inner padding
        final int uni_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // Other positions reset padding to zero because holders are recycled and would otherwise
        // keep the 10 dp inset from the last item.
        if(position==icons.length-1){
            holder.backgroundView.setPadding(uni_px,uni_px,uni_px,uni_px);
        }else{
            holder.backgroundView.setPadding(0,0,0,0);
        }

        // INVISIBLE rather than GONE keeps the check mark's slot in the layout.
        if (position == selectedPosition) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }


        // The listener is read at click time, so setting it after binding still takes effect; the
        // click reports the resource id and position captured here.
        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(v, iconRes, position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return icons.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder itemViewHolder = (ImageViewHolder) holder;
        bindViewHolder(itemViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    /**
     * The ids set on views here are what ImageViewHolder's lookups rely on, so both sides change
     * together. Sizes are given in dp and converted to pixels; for example, 80 dp at a display
     * density of 2.0 gives a 160 px square image.
     */
    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        CardView iCardView = new CardView(new ContextThemeWrapper(context, R.style.Post_ListImageCard),
                null, 0);
        //Using metrics to support dpi devices
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int packSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
        final int packSelected = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        final int uni_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4, context.getResources().getDisplayMetrics());
        layoutParams.setMargins(uni_px, uni_px, uni_px, uni_px);

        iCardView.setLayoutParams(layoutParams);
        int roundRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5, context.getResources().getDisplayMetrics());
        int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        iCardView.setRadius(roundRadius);
        iCardView.setCardElevation(elevation);
        final RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView backgroundImageView = new ImageView(new ContextThemeWrapper(context, R.style.Post_ImageBottonCard),
                null, 0);
        RelativeLayout.LayoutParams layoutParamsBackgroundImage = new RelativeLayout.LayoutParams(packSize, packSize);
        backgroundImageView.setId(R.id.background_item);

        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImageView.setLayoutParams(layoutParamsBackgroundImage);
        relativeLayout.addView(backgroundImageView);
        iCardView.addView(relativeLayout);
        ImageView selectedIconView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParamsSelected = new RelativeLayout.LayoutParams(packSelected, packSelected);
        layoutParamsSelected.setMargins(uni_px, uni_px, uni_px, uni_px);
        // The 16 dp check mark sits at the bottom-end corner of the image, inset by the same 4 dp
        // used for the card margin.
        layoutParamsSelected.addRule(RelativeLayout.ALIGN_END, R.id.background_item);
        layoutParamsSelected.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.background_item);
        selectedIconView.setLayoutParams(layoutParamsSelected);
        selectedIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        selectedIconView.setId(R.id.ico_selected);
        selectedIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siju_icon_chat_select));
        relativeLayout.addView(selectedIconView);
        return new ImageViewHolder(iCardView);
    }

    /**
     * Receives the clicked view, the item's drawable resource id and its position.
     */
    public interface OnImageClickListener {
        public void onItemClick(View view, int iconId, int position);
    }


}
