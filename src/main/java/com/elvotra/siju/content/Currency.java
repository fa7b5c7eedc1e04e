/*
 * Maps a numeric currency code to its short name through a small string table.
 */
package com.elvotra.siju.content;

public class Currency {
    private static final String[][] CURRENCIES = {
            {"1", "CUC"},
            {"2", "CUP"},
    };

    public static String getCurrencyName(int code) {
        for (String[] currency : CURRENCIES) {
            // The code is compared as a string, so 2 matches CUP; any other code falls through to
            // "Otra".
            if (currency[0].equals(String.valueOf(code))) {
                return currency[1];
            }
        }
        return "Otra";
    }
}
