/*
 * Immutable pair of a display name and a drawable resource id. getName and getTitle return the
 * same field, so list code may use either accessor.
 */
package com.elvotra.siju.content;

/**
 * One choice of an assistant list (a province, a sign, a language...): its name and its icon
 * (0 for none). Its callers read the name as getName() and as getTitle().
 */
public class OptionItem {

    private final String name;
    private final int iconRes;

    public OptionItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
