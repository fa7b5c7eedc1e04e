/*
 * Builds the list of zodiac signs for display. It resolves each sign's drawable by name, then
 * merges the result with the list from ZodiacHistoryManager. History signs come first in their own
 * order and take the freshly resolved icon, and the table signs not yet listed follow.
 */
package com.elvotra.siju.content;

import android.content.Context;

import androidx.annotation.DrawableRes;

import java.util.ArrayList;
import java.util.List;

public class ZodiacSign {
    /**
     * Each row is {number, Spanish display name, drawable name}; only the last two columns are
     * read.
     */
    private static final String[][] SIGNS = {
            {"1", "Capricornio", "capricorn"},
            {"2", "Acuario", "aquarius"},
            {"3", "Piscis", "pisces"},
            {"4", "Aries", "aries"},
            {"5", "Tauro", "taurus"},
            {"6", "Géminis", "gemini"},
            {"7", "Cáncer", "cancer"},
            {"8", "Leo", "leo"},
            {"9", "Virgo", "virgo"},
            {"10", "Libra", "libra"},
            {"11", "Escorpio", "scorpio"},
            {"12", "Sagitario", "sagittarius"},
    };

    @DrawableRes
    private int iconRes;

    private String name;

    public ZodiacSign(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public static List<ZodiacSign> loadSigns(Context context) {
        List<ZodiacSign> signs = new ArrayList<>();
        // Starting loading each zodiac-sign
        for (String[] sign : SIGNS) {
            // Gives 0 when the package has no drawable with that name.
            int icon = context.getResources().getIdentifier(sign[2], "drawable", context.getPackageName());
            signs.add(new ZodiacSign(sign[1], icon));
        }

        // The manager is initialised with the context before its singleton is read.
        ZodiacHistoryManager.init(context);
        ArrayList<ZodiacSign> finalSignData;
        ArrayList<ZodiacSign> mSignHistory = ZodiacHistoryManager.getInstance().getHistory();
        // The list is copied, but it holds the same ZodiacSign objects, so the icon update below
        // changes the history's own objects.
        finalSignData = new ArrayList<ZodiacSign>(mSignHistory);

        for (int i = 0; i < signs.size(); i++) {
            boolean exist = false;
            for (int j = 0; j < finalSignData.size(); j++) {
                // Matching is by display name, and the loop does not break, so every history entry
                // named "Leo" gets the icon resolved now.
                if (finalSignData.get(j).getName().equals(signs.get(i).getName())) {
                    finalSignData.get(j).iconRes = signs.get(i).getIconRes();

                    exist = true;
                }
            }

            // With a history of [Leo], the result is Leo and then the other eleven signs in table
            // order.
            if (!exist) {
                finalSignData.add(signs.get(i));
            }

        }
        return finalSignData;
    }


    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

}
