/*
 * Builds the emoji page of the keyboard in code and handles taps on it. The constructor reads the
 * installed categories once, lays out a tab row above a grid in a vertical column added to the
 * given page, and selects the recent tab or the first category. A tab tap calls selectTab, which
 * swaps the list shown by the inner adapter. An emoji tap calls onEmojiClick, which edits the text
 * and updates RecentEmoji.
 */
package com.elvotra.siju.stickers.emoji;

import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.CustomEmojiEditText;
import com.elvotra.siju.stickers.emoji.model.Emoji;
import com.elvotra.siju.stickers.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the emoji page of the emotion keyboard inside the inflated page view: a row of category
 * tabs (the recent emoji first, then each category of the installed emoji set, shown by its first
 * emoji) over a grid of the chosen category's emoji. A tapped emoji replaces the selection of the
 * edit text and becomes the most recent one.
 */
public class EmojiPageController {

    /**
     * Side of each tab and row height of each grid cell, in dp, converted at each use with
     * KeyboardUtils.dpToPx.
     */
    private static final int EMOJI_DP = 40;

    private final AppCompatActivity activity;
    private final CustomEmojiEditText editText;
    private final int accentColor;
    /**
     * Read once; the tabs and grid contents are built from this array, so a provider installed
     * later does not change a page that is already built.
     */
    private final Emoji[][] categories;
    /**
     * Tab views by index: 0 is the recent tab and i + 1 shows categories[i]. selectTab depends on
     * the order in which addTab appends them.
     */
    private final List<View> tabs = new ArrayList<>();
    private final EmojiGridAdapter gridAdapter = new EmojiGridAdapter();
    /**
     * -1 until the first selectTab, so there is no earlier highlight to clear then.
     */
    private int selectedTab = -1;

    public EmojiPageController(AppCompatActivity activity, View windowRoot, View page,
                               CustomEmojiEditText editText, int accentColor, boolean flag) {
        this.activity = activity;
        this.editText = editText;
        this.accentColor = accentColor;
        this.categories = EmojiInstaller.getInstance().getProvider().getCategories();

        int tabSize = KeyboardUtils.dpToPx(activity, EMOJI_DP);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        ImageView recentTab = new ImageView(activity);
        recentTab.setImageResource(R.drawable.emoji_recent);
        recentTab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addTab(tabRow, recentTab, tabSize);
        for (Emoji[] category : categories) {
            EmojiImageView tab = new EmojiImageView(activity);
            // An empty category's tab draws nothing but can still be selected.
            tab.setEmoji(category.length > 0 ? category[0] : null);
            addTab(tabRow, tab, tabSize);
        }
        column.addView(tabRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabSize));

        GridView grid = new GridView(activity);
        // As many columns of the tab width as fit, stretched to fill the row; for example, 1080 px
        // at 40dp = 120 px gives 9 columns.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(tabSize);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onEmojiClick(gridAdapter.getItem(position)));
        // Height 0 with weight 1 gives the grid all the height left under the tab row.
        column.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        ((ViewGroup) page).addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // With no recent emoji, the page opens on the first category (tab 1) instead of an empty
        // grid.
        selectTab(RecentEmoji.get(activity).isEmpty() ? 1 : 0);
    }

    private void addTab(LinearLayout tabRow, View tab, int size) {
        // The index is captured before the add, so it equals the tab's position in tabs.
        final int index = tabs.size();
        tab.setOnClickListener(v -> selectTab(index));
        tabs.add(tab);
        tabRow.addView(tab, new LinearLayout.LayoutParams(0, size, 1f));
    }

    /** Shows the emoji of tab index (0: the recent emoji) and marks that tab with the accent colour. */
    private void selectTab(int index) {
        // Clears the old highlight; the indices stay valid because tabs never changes after
        // construction.
        if (selectedTab >= 0) {
            tabs.get(selectedTab).setBackgroundColor(Color.TRANSPARENT);
        }
        selectedTab = index;
        // Accent colour at alpha 64 of 255, about a quarter of full opacity.
        tabs.get(index).setBackgroundColor(Color.argb(64, Color.red(accentColor), Color.green(accentColor),
                Color.blue(accentColor)));
        // RecentEmoji.get returns a copy, so an open recent tab does not update when more emoji
        // are tapped until it is selected again.
        gridAdapter.setEmoji(index == 0 ? RecentEmoji.get(activity) : Arrays.asList(categories[index - 1]));
    }

    /** Puts the emoji in place of the edit text's selection (at the cursor when nothing is selected). */
    private void onEmojiClick(Emoji emoji) {
        Editable text = editText.getText();
        if (text == null) {
            return;
        }
        // getSelectionStart is -1 when the text has no selection or cursor; clamping to 0 then
        // inserts at the start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // min and max put the ends in order, because a selection made backwards has its start
        // after its end; start 5 and end 2 replace chars 2 to 5.
        text.replace(Math.min(start, end), Math.max(start, end), emoji.getUnicode());
        // The emoji moves to the front of the recent list in memory; it reaches preferences only
        // when RecentEmoji.persist runs.
        RecentEmoji.add(activity, emoji);
    }

    private final class EmojiGridAdapter extends BaseAdapter {

        /**
         * Empty until the constructor's selectTab fills it.
         */
        private List<Emoji> emoji = new ArrayList<>();

        void setEmoji(List<Emoji> emoji) {
            this.emoji = emoji;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return emoji.size();
        }

        @Override
        public Emoji getItem(int position) {
            return emoji.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change whenever the list is swapped.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only if it is an EmojiImageView; any other view passed in
            // is replaced.
            EmojiImageView view = convertView instanceof EmojiImageView ? (EmojiImageView) convertView
                    : new EmojiImageView(activity);
            // Rows are a fixed 40dp high; the width comes from the grid's stretched columns.
            if (convertView == null) {
                int size = KeyboardUtils.dpToPx(activity, EMOJI_DP);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            }
            view.setEmoji(getItem(position));
            return view;
        }
    }
}
