/*
 * Builds the emoji categories lazily on the first getCategories call and returns the same arrays
 * on every later call. Each emoji from emoji-java's EmojiManager is placed by categoryOf into one
 * of five lists according to its first code point. Each list is then sorted code point by code
 * point, and each string is wrapped in this app's Emoji model.
 */
package com.elvotra.siju.stickers.emoji;

import androidx.annotation.NonNull;

import com.elvotra.siju.stickers.emoji.model.Emoji;
import com.elvotra.siju.stickers.emoji.model.EmojiProvider;
import com.vdurmont.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji set of emoji-java, in five categories by the Unicode block of each emoji's first code
 * point: faces, pictographs, transport, flags and other symbols. Each category is in code point
 * order.
 */
public class DefaultEmojiProvider implements EmojiProvider {

    /**
     * Null until the first call; getCategories is synchronized so that two threads do not build it
     * at the same time.
     */
    private Emoji[][] categories;

    @NonNull
    @Override
    public synchronized Emoji[][] getCategories() {
        if (categories == null) {
            List<List<String>> lists = new ArrayList<>();
            // Five lists, matching the indices 0 to 4 that categoryOf returns; adding a category
            // means changing both.
            for (int i = 0; i < 5; i++) {
                lists.add(new ArrayList<>());
            }
            for (com.vdurmont.emoji.Emoji emoji : EmojiManager.getAll()) {
                String unicode = emoji.getUnicode();
                // Any first code point outside the four ranges, an ASCII digit for example, goes
                // to category 4.
                lists.get(categoryOf(unicode.codePointAt(0))).add(unicode);
            }
            categories = new Emoji[lists.size()][];
            for (int i = 0; i < lists.size(); i++) {
                List<String> list = lists.get(i);
                list.sort(DefaultEmojiProvider::compare);
                categories[i] = new Emoji[list.size()];
                for (int j = 0; j < list.size(); j++) {
                    categories[i][j] = new Emoji(list.get(j));
                }
            }
        }
        return categories;
    }

    /**
     * Compares whole code points rather than chars, so supplementary characters sort by their real
     * values and not by their surrogates. When one sequence is a prefix of another, the shorter
     * one sorts first.
     */
    private static int compare(String a, String b) {
        int[] x = a.codePoints().toArray();
        int[] y = b.codePoints().toArray();
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (x[i] != y[i]) {
                return Integer.compare(x[i], y[i]);
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private static int categoryOf(int codePoint) {
        // Category 0 covers the Emoticons block and the Supplemental Symbols and Pictographs
        // block.
        if (codePoint >= 0x1F600 && codePoint <= 0x1F64F || codePoint >= 0x1F900 && codePoint <= 0x1F9FF) {
            return 0;
        }
        if (codePoint >= 0x1F300 && codePoint <= 0x1F5FF) {
            return 1;
        }
        if (codePoint >= 0x1F680 && codePoint <= 0x1F6FF) {
            return 2;
        }
        // Regional indicator letters; two of them together form a flag.
        if (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF) {
            return 3;
        }
        return 4;
    }
}
