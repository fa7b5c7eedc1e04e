/*
 * Shows a full-screen dialog that lists subcategories in a grid and animates its content with
 * AnimationUtils2.translateAnimate, from the screen width to 0 in onCreate and back out before
 * each dismissal. The factory builds the dialog and shows it at once. onCreate inflates the
 * layout, and initViews wires a SubCategoryAdapter over the caller's list and marks the
 * preselected item. A tap on a cell highlights it in the adapter, then the dialog-level click
 * listener passes the choice to the SelectionListener and closes the dialog. Without a listener, a
 * tap only moves the highlight.
 */
package com.elvotra.siju.Post;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elvotra.siju.AnimationUtils2;
import com.elvotra.siju.R;
import com.elvotra.siju.ThemeColors;
import com.elvotra.siju.ViewFactory;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryDialog extends Dialog {

    /**
     * Display width in pixels, read once in the constructor; both animations use it as the far end
     * of the translation.
     */
    private int screenWidth;

    private RelativeLayout content;
    GridView gridView;
    ImageButton closeButton;
    SubCategoryAdapter adapter;

    List<SubCategory> subCategories;
    SubCategory selected;
    /**
     * May be null; then item taps only move the highlight and the dialog stays open.
     */
    private SelectionListener listener;
    
    public interface SelectionListener {
        void onSubCategorySelected(SubCategory subCategory, int position);
    }

    /**
     * Passes adapter taps on to the dialog's listener. dismiss here runs the animated override, so
     * the dialog closes only after the slide ends.
     */
    private final SubCategoryAdapter.ItemClickListener itemClickListener = new SubCategoryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(SubCategory subCategory, int position) {
            if (listener != null) {
                listener.onSubCategorySelected(subCategory, position);
                dismiss();
            }
        }
    };

    /**
     * Builds a cell with an icon and a name for each position and tints the selected one.
     * selectedPosition starts at 0, so the first item is highlighted until setSelectedSubCategory
     * or a tap moves it.
     */
    public static class SubCategoryAdapter extends ArrayAdapter {

        public interface ItemClickListener {
            void onItemClick(SubCategory subCategory, int position);
        }

        private Context context;

        /**
         * The constructor replaces this with the same list it passes to the superclass, so the
         * adapter and ArrayAdapter read one list.
         */
        private List<SubCategory> items = new ArrayList<>();
        private int selectedPosition;
        private ItemClickListener listener;
        int normalColor;
        class ViewHolder {
            ImageView icon;
            TextView name;
            RelativeLayout container;
        }

        public SubCategoryAdapter(Context context, int resource, List<SubCategory> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
            normalColor = ThemeColors.white;
        }

        
        /**
         * Each change redraws the whole grid, so only the new position shows the highlight.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
        
        /**
         * Matches with equals, which SubCategory does not override, so only the same instance is
         * found. With duplicates the last match wins, and a null or an unmatched value leaves the
         * position unchanged.
         */
        public void setSelectedSubCategory(SubCategory subCategory) {
            if (subCategory == null) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(subCategory)) {
                    setSelectedPosition(i);
                }
            }
        }

        public void setItemClickListener(ItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * convertView is not reused: a new cell is built on every call, so no state carries over
         * from a recycled view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

               holder = new ViewHolder();
               convertView = ViewFactory.createIconNameView(getContext());

               holder.icon = convertView.findViewById(R.id.icon);
               holder.name = convertView.findViewById(R.id.name);
               holder.container = convertView.findViewById(R.id.container);

               convertView.setTag(holder);
            
            final SubCategory subCategory = items.get(position);
            // subCategory.icon must be a drawable resource id, since it is resolved through
            // getDrawable.
            Drawable icon_image = ContextCompat.getDrawable(getContext(), subCategory.icon);
            
            holder.icon.setImageDrawable(icon_image);
            // Tints the icon white whatever its own colours are.
            holder.icon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(subCategory.name);
            
            // position is captured as final, so the click reports the index this cell was built
            // for.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight is set before the listener runs, so the grid already shows the
                    // choice while the dialog animates out.
                    setSelectedPosition(position);
                    if (listener != null) {
                        listener.onItemClick(subCategory, position);
                    }
                        notifyDataSetChanged();
                    }
            });

            holder.icon.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_botton_rectangle_blue_trans));

            // Only the cell at selectedPosition is activated and coloured primary; every other
            // cell is set inactive with white text.
            if (selectedPosition == position) {
                holder.icon.setActivated(true);
                holder.name.setTextColor(ThemeColors.primary);
            } else {
                holder.icon.setActivated(false);
                holder.name.setTextColor(ThemeColors.white);
            }

            return convertView;
        }

    }
    
    /**
     * context must be an AppCompatActivity, or the cast throws ClassCastException. Back and
     * outside touches cancel the dialog. show() runs last and triggers onCreate, so every field
     * read there is assigned before it.
     */
    private SubCategoryDialog(Context context, List<SubCategory> subCategories, SubCategory selected, SelectionListener listener) {
        super(context, R.style.Theme_Dialog);
        setOwnerActivity((AppCompatActivity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.subCategories = subCategories;
        this.selected = selected;
        this.listener = listener;
        show();
    }
    
    /**
     * Returns a dialog that is already showing; callers have no separate show step.
     */
    public static SubCategoryDialog create(Context context, List<SubCategory> subCategories, SubCategory selected, SelectionListener listener) {
        return new SubCategoryDialog(context, subCategories, selected, listener);
    }

    /**
     * Needs setContentView to have run, because the lookups read the inflated layout. The
     * selection is applied after setAdapter so the grid draws the preselected item.
     */
    private void initViews(){
        gridView = findViewById(R.id.gridView);
        content = findViewById(R.id.content);
        closeButton = findViewById(R.id.icon_close);
        adapter = new SubCategoryAdapter(getContext(), 0, subCategories);
        adapter.setItemClickListener(itemClickListener);
        gridView.setAdapter(adapter);
        adapter.setSelectedSubCategory(selected);
    }

    /**
     * The close button, a tap on the content and an item pick all come through here. Each runs a
     * 300 ms translation to the screen width before the real dismiss runs in onAnimationEnd.
     */
    @Override
    public void dismiss() {
        AnimationUtils2.translateAnimate(content, 0, screenWidth, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // SubCategoryDialog.super targets Dialog.dismiss; a plain dismiss() here would
                // re-enter this override and start the animation again.
                SubCategoryDialog.super.dismiss();
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subcategory_list_dialog);
        // The transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initViews();

        // A tap on the content area also closes the dialog.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Moves the content from the screen-width offset to 0 over 300 ms; null means no callback
        // at the end.
        AnimationUtils2.translateAnimate(content, screenWidth, 0, 300, null);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
