/*
 * Builds the web directory list from the XML resource directorycu. XmlMapParser turns it into a
 * map from a field name to a list of values, and the value at index l of each list fills item l.
 * The parsed items are then merged behind the entries from WebCuHistoryManager, and a directory
 * item is dropped when a history item has the same link. Each WebItem is a plain holder filled
 * through its setters.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.util.XmlMapParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebItem {

    private String title;

    private String link;

    @DrawableRes
    private int iconRes;

    /**
     * Holds the ARGB int from Color.parseColor, not a resource id, despite the annotation.
     */
    @ColorRes
    private int colorRes;

    /**
     * Also holds a parsed ARGB int rather than a resource id.
     */
    @ColorRes
    private int colorTextRes;

    static ArrayList<WebItem> loadWebItems(Context context) {
        ArrayList<WebItem> webItems = new ArrayList<>();
        XmlMapParser parser = new XmlMapParser(context, R.xml.directorycu);
        HashMap<String, ArrayList<String>> data = parser.parse();

        // The item count comes from whichever entry the HashMap yields first, so every list must
        // be at least that long or get(l) throws; an empty map makes next() throw.
        Map.Entry<String, ArrayList<String>> entry = data.entrySet().iterator().next();
        for (int j = 0; j < entry.getValue().size(); j++) {
            webItems.add(new WebItem());
        }

        // Keys other than title, link, icon, color and color_text are ignored.
        for (Map.Entry<String, ArrayList<String>> srcEntry : data.entrySet()) {
            String k = srcEntry.getKey();
            ArrayList<String> v = srcEntry.getValue();
            if (k.equals("title")) {
                for (int l = 0; l < v.size(); l++) {
                    webItems.get(l).setTitle(v.get(l));
                }
            }
            if (k.equals("link")) {
                for (int l = 0; l < v.size(); l++) {
                    webItems.get(l).setLink(v.get(l));
                }
            }

            if (k.equals("icon")) {
                for (int l = 0; l < v.size(); l++) {
                    // getIdentifier looks up the drawable by name and gives 0 when none exists.
                    int idd = context.getResources().getIdentifier(v.get(l), "drawable", context.getPackageName());
                    webItems.get(l).setIconRes(idd);
                }
            }

            if (k.equals("color")) {
                for (int l = 0; l < v.size(); l++) {
                    // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on text it cannot read.
                    int old = Color.parseColor(v.get(l));
                    webItems.get(l).setColorRes(old);
                }
            }

            if (k.equals("color_text")) {
                for (int l = 0; l < v.size(); l++) {
                    int text_color = Color.parseColor(v.get(l));
                    webItems.get(l).setColorTextRes(text_color);
                }
            }
        }


         /*this check the data from the web history if it exist is placed in the beginning of the web item
            this is prevent duplicate web itemm*/

        WebCuHistoryManager.init(context);
        ArrayList<WebItem> mWebHistory = WebCuHistoryManager.getInstance().getHistory();
        // History items come first and keep their order; directory items are appended after them.
        ArrayList<WebItem> finalWebData = new ArrayList<WebItem>(mWebHistory);

        for (int i = 0; i < webItems.size(); i++) {
            boolean exist = false;
            for (int j = 0; j < finalWebData.size(); j++) {
                // Items are matched by link; if a history item and a directory item share link X,
                // only the history item remains.
                if (finalWebData.get(j).getLink().equals(webItems.get(i).getLink()))
                    exist = true;
            }

            if (!exist) {
                finalWebData.add(webItems.get(i));
            }

        }

        return finalWebData;
    }

    public String getTitle() {
        return title;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setColorRes(int color) {
        this.colorRes = color;
    }

    public String getLink() {
        return link;
    }

    public void setColorTextRes(@ColorRes int colorTextRes) {
        this.colorTextRes = colorTextRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public int getColorTextRes() {
        return colorTextRes;
    }

    @Override
    public String toString() {
        // The colors print as their int ARGB values, not as hex.
        return "Web{" +
                "title='" + getTitle() + '\'' +
                ", icon='" + getIconRes() + '\'' +
                ", link='" + getLink() + '\'' +
                ", color='" + getColorRes() + '\'' +
                ", colorText='" + getColorTextRes() +
                '}';
    }
}
