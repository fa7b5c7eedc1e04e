/*
 * Feeds a RecyclerView with one icon-and-name cell per product category and tracks a single
 * selected index. Setting the selection rebinds every cell, so the old and new selected cells both
 * change colour. A tap only reports to the CategoryListener; it selects nothing unless the
 * listener calls setSelectedPosition or setSelectedCategory. The adapter keeps the caller's list
 * rather than a copy, so addCategory changes that list for the caller too.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.R;
import com.elvotra.siju.ThemeColors;
import com.elvotra.siju.ViewFactory;

import java.util.List;

/**
 * The horizontal strip of product categories (icon and name). The selected one is activated and
 * shown in the primary colour; setting it scrolls the strip to it.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    public interface CategoryListener {
        void onCategorySelected(ProductCategory category, int position);
    }

    private final Context context;
    private final List<ProductCategory> categories;
    private final RecyclerView recyclerView;
    private CategoryListener listener;
    /**
     * Starts at 0, so the first category is shown as selected until a selection is set.
     */
    private int selectedPosition;

    public CategoryAdapter(Context context, List<ProductCategory> categories, RecyclerView recyclerView) {
        this.context = context;
        this.categories = categories;
        this.recyclerView = recyclerView;
    }

    public void setCategoryListener(CategoryListener listener) {
        this.listener = listener;
    }

    public ProductCategory getCategory(int position) {
        return categories.get(position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full rebind, because both the old and the new selected cell must redraw and the old
        // index is not kept.
        notifyDataSetChanged();
    }

    public void addCategory(ProductCategory category) {
        categories.add(category);
        notifyItemInserted(categories.size() - 1);
    }

    /** Selects the category with the same id, if the strip holds it. */
    public void setSelectedCategory(ProductCategory category) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id == category.id) {
                setSelectedPosition(i);
                // Scrolls only when a matching id is found; an unknown category leaves both the
                // selection and the scroll position as they were.
                recyclerView.scrollToPosition(i);
                return;
            }
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(ViewFactory.createIconNameView(context));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final ProductCategory category = categories.get(position);
        holder.icon.setImageResource(category.icon);
        holder.icon.setActivated(position == selectedPosition);
        holder.name.setText(category.title);
        holder.name.setTextColor(position == selectedPosition ? ThemeColors.primary : ThemeColors.gray5);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // getAdapterPosition is read at tap time rather than the bound position, so the
                // index stays right after inserts made since binding.
                listener.onCategorySelected(category, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        CategoryViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
        }
    }
}
