/*
 * Describes translation languages in two ways. A static table keyed by numeric id is used to find
 * a flag drawable for an id and to resolve an id from a name. Instances instead bundle a text
 * resource, an icon resource, a key and a name given by the caller. The static lookups never read
 * instance fields.
 */
package com.elvotra.siju.content;

import com.elvotra.siju.R;

public class Language {
    /**
     * Default drawable that getFlagRes returns when no row supplies one.
     */
    private static final String cubaIconId = String.valueOf(R.drawable.ic_siju_icon_sijuband_cuba);
    /**
     * Each row is {id, lowercase key, display name, drawable id}; the drawable id is stored as a
     * string so that it fits the String table, and getFlagRes parses it back.
     */
    private static final String[][] LANGUAGES = {
            {"1", "español", "Español", String.valueOf(R.drawable.ic_siju_icon_sijuband_espana)},
            {"2", "inglés", "Inglés", String.valueOf(R.drawable.ic_siju_icon_sijuband_cuba)},
            {"3", "alemán", "Alemán", String.valueOf(R.drawable.ic_yahoo)},
            {"4", "chino", "Chinese", String.valueOf(R.drawable.ic_yahoo)},
            {"5", "ruso", "Ruso", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"6", "coreano", "Coreano", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"7", "frances", "Francés", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"8", "portugues", "Portugués", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"9", "italiano", "Italiano", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"10", "japones", "Japonés", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"11", "arabe", "Árabe", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
    };

    public static String translateTitle = "Traducir Texto";
    public static String pendingStatus = "pending";

    private int iconRes;
    private int textRes;
    private String languageKey;
    private String languageName;

    public Language(int textRes, int iconRes, String languageKey, String languageName) {
        this.textRes = textRes;
        this.iconRes = iconRes;
        this.languageKey = languageKey;
        this.languageName = languageName;
    }

    /**
     * Walks the rows in order and stops at the first usable match; for example, id 5 yields row
     * 5's drawable, while 0 or 12 keeps the default icon.
     */
    public static int getFlagRes(int language_id) {
        String icon = cubaIconId;
        for (String[] lang : LANGUAGES) {
            // A row with a matching id but no fourth column fails this test, so the loop moves on
            // and the default stays in place.
            if (String.valueOf(language_id).equals(lang[0]) && (lang.length > 3)) {
                icon = lang[3];
                break;
            }
        }
        // Converts the stored decimal string back into the int resource id.
        return Integer.valueOf(icon);
    }

    /** The id of a language by its key or its name (any case); 0 for none. */
    public static int getLanguageId(String name) {
        for (String[] lang : LANGUAGES) {
            // Checks the key column, then the display column; "INGLÉS" and "inglés" both give 2,
            // and a null name matches nothing.
            if (lang[1].equalsIgnoreCase(name) || lang[2].equalsIgnoreCase(name))
                return Integer.parseInt(lang[0]);
        }
        return 0;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getIconRes() {
        return iconRes;
    }

}
