/*
 * Holds the data of one subscription kind: an int type, three display strings, and two ints used
 * for the icon and the background. Every field is final and set once, in the constructor.
 */
package com.elvotra.siju.Post;

/**
 * One kind of post-feed subscription, a row of the table in Subscription.
 */
public class SubscriptionType {

    public final int type;
    public final String title;
    public final String description;
    public final String largeTitle;
    public final int icon;
    public final int backgroundResource;

    public SubscriptionType(int type, String title, String description, String largeTitle, int icon,
                            int backgroundResource) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.largeTitle = largeTitle;
        this.icon = icon;
        this.backgroundResource = backgroundResource;
    }
}
