/*
 * Keeps the fixed list of provinces with numeric codes. It converts between a name and its code in
 * both directions, and builds a picker list. That list puts the names from ProvinceHistoryManager
 * first, then appends each table name not already present. ProvinceHistoryManager is initialised
 * with the context before its singleton is read.
 */
package com.elvotra.siju.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Provinces {

    /**
     * Each row is {code, name, third column}; every row leaves the third column empty.
     */
    private static final String[][] PROVINCES = {
            {"1", "Pinar del Río", ""},
            {"2", "Artemisa", ""},
            {"3", "Mayabeque", ""},
            {"4", "La Habana", ""},
            {"5", "Matanzas", ""},
            {"6", "Cienfuegos", ""},
            {"7", "Villa Clara", ""},
            {"8", "Sancti Spíritus", ""},
            {"9", "Ciego de Ávila", ""},
            {"10", "Camagüey", ""},
            {"11", "Las Tunas", ""},
            {"12", "Granma", ""},
            {"13", "Holguín", ""},
            {"14", "Santiago de Cuba", ""},
            {"15", "Guantánamo", ""},
            {"16", "Isla de la Juventud", ""}
    };

    /**
     * Needs an exact, case-sensitive match on the name; an unknown or null name returns 1, the
     * code of the first row.
     */
    public static int getProvinceCode(String name) {
        for (String[] province : PROVINCES) {
            if (province[1].equals(name)) {
                return Integer.valueOf(province[0]);
            }
        }
        return 1;
    }

    /**
     * An unknown code, such as 0 or 17, gives an empty string.
     */
    public static String getProvinceName(int code) {
        for (String[] province : PROVINCES) {
            if (province[0].equals(String.valueOf(code))) {
                return province[1];
            }
        }
        return "";
    }

    public static List<String> loadProvinces(Context context) {
        ProvinceHistoryManager.init(context);
        ArrayList<String> finalProvinceData;
        // The history list is copied, so the appends below leave the manager's own list untouched.
        ArrayList<String> mProvinceHistory = ProvinceHistoryManager.getInstance().getProvinces();
        finalProvinceData = new ArrayList<>(mProvinceHistory);

        // With a history of ["Matanzas"], the result is Matanzas, then Pinar del Río, Artemisa and
        // the rest in table order, 16 names in all.
        for (int i = 0; i < PROVINCES.length; i++) {
            boolean exist = false;
            // Only table names are checked against the list, so duplicates already in the history
            // are kept as they are.
            for (int j = 0; j < finalProvinceData.size(); j++) {
                if (finalProvinceData.get(j).equals(PROVINCES[i][1]))
                    exist = true;
            }

            if (!exist) {
                finalProvinceData.add(PROVINCES[i][1]);
            }

        }

        return finalProvinceData;
    }
}
