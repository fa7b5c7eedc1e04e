/*
 * Keeps the recent emoji in one static list shared by all callers, loaded from SharedPreferences
 * on the first get or add. add moves an emoji to the front, removing a duplicate and dropping the
 * oldest past 40; persist writes the list as one string joined by "~". All methods synchronize on
 * the class, and get hands out a copy, so callers cannot change the stored list.
 */
package com.elvotra.siju.stickers.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotra.siju.stickers.emoji.model.Emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji picked last, most recent first (at most 40). They are read once from the
 * "emoji-recent-manager" preferences and written back when the emoji popup is dismissed.
 */
final class RecentEmoji {

    private static final String PREFERENCES = "emoji-recent-manager";
    private static final String KEY = "recent-emojis";
    private static final String SEPARATOR = "~";
    private static final int MAX = 40;

    /**
     * Null until first loaded; persist does nothing before then and leaves the saved value as it
     * is.
     */
    private static List<Emoji> recent;

    private RecentEmoji() {
    }

    static synchronized List<Emoji> get(Context context) {
        if (recent == null) {
            recent = new ArrayList<>();
            String saved = preferences(context).getString(KEY, "");
            // Empty pieces are skipped, so a missing key gives an empty list.
            for (String unicode : saved.split(SEPARATOR)) {
                if (!unicode.isEmpty()) {
                    recent.add(new Emoji(unicode));
                }
            }
        }
        return new ArrayList<>(recent);
    }

    static synchronized void add(Context context, Emoji emoji) {
        get(context);
        // The get call above loads the saved entries first, so an add made before any get does not
        // lose them.
        recent.remove(emoji);
        recent.add(0, emoji);
        // Trims from the end: at 41 entries the oldest is dropped, which keeps 40.
        while (recent.size() > MAX) {
            recent.remove(recent.size() - 1);
        }
    }

    static synchronized void persist(Context context) {
        if (recent == null) {
            return;
        }
        StringBuilder saved = new StringBuilder();
        for (Emoji emoji : recent) {
            if (saved.length() > 0) {
                saved.append(SEPARATOR);
            }
            saved.append(emoji.getUnicode());
        }
        // apply writes to disk in the background; the list in memory is already current.
        preferences(context).edit().putString(KEY, saved.toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
