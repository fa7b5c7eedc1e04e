/*
 * Holds a constant of the about page: a string resource id, not the text itself.
 */
package com.elvotra.siju;

/**
 * Values of the about page (AboutActivity builds it with the AboutBuilder).
 */
public class MaterialAboutActivity {

    public static class Constants {

        /** The name the about page shows in large type under the cover: the application's name. */
        public static final int DEFAULT_STYLE = R.string.app_name;
    }
}
