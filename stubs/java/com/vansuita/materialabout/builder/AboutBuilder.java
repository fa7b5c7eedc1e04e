// Stand-in for the MaterialAbout library (vansuita): builds an "about" page (cover, photo, texts, links, actions) in code.
package com.vansuita.materialabout.builder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vansuita.materialabout.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Views that the page's caller looks up get the ids named app_icon, app_name, ll_data, name and footer
 * (resolved by name in the app's resources, so the app declares them); ll_data sits in a FrameLayout.
 */
public final class AboutBuilder {

    private static final class Item {
        final String label;
        final View.OnClickListener action;

        Item(String label, View.OnClickListener action) {
            this.label = label;
            this.action = action;
        }
    }

    private final Context context;
    private int appIcon;
    private int appName;
    private int photo;
    private int cover;
    private String name;
    private String subTitle;
    private String brief;
    private int dividerDashGap;
    private int linksColumns = 3;
    private int actionsColumns = 2;
    private boolean wrapScrollView;
    private boolean showAsCard;
    private final List<Item> links = new ArrayList<>();
    private final List<Item> actions = new ArrayList<>();

    private AboutBuilder(Context context) {
        this.context = context;
    }

    public static AboutBuilder with(Context context) {
        return new AboutBuilder(context);
    }

    public AboutBuilder setAppIcon(int res) {
        appIcon = res;
        return this;
    }

    public AboutBuilder setAppName(int res) {
        appName = res;
        return this;
    }

    public AboutBuilder setPhoto(int res) {
        photo = res;
        return this;
    }

    public AboutBuilder setCover(int res) {
        cover = res;
        return this;
    }

    /** Link buttons are drawn without animation in this stand-in. */
    public AboutBuilder setLinksAnimated(boolean animated) {
        return this;
    }

    public AboutBuilder setDividerDashGap(int gap) {
        dividerDashGap = gap;
        return this;
    }

    public AboutBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AboutBuilder setName(int res) {
        this.name = context.getString(res);
        return this;
    }

    public AboutBuilder setSubTitle(String text) {
        subTitle = text;
        return this;
    }

    public AboutBuilder setBrief(String text) {
        brief = text;
        return this;
    }

    public AboutBuilder setLinksColumnsCount(int count) {
        linksColumns = Math.max(1, count);
        return this;
    }

    public AboutBuilder setActionsColumnsCount(int count) {
        actionsColumns = Math.max(1, count);
        return this;
    }

    public AboutBuilder setWrapScrollView(boolean wrap) {
        wrapScrollView = wrap;
        return this;
    }

    public AboutBuilder setShowAsCard(boolean card) {
        showAsCard = card;
        return this;
    }

    public AboutBuilder addGooglePlayStoreLink(String packageName) {
        links.add(new Item("Google Play", v -> open(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))));
        return this;
    }

    public AboutBuilder addFacebookLink(String user) {
        links.add(new Item("Facebook", v -> open(Uri.parse("https://www.facebook.com/" + user))));
        return this;
    }

    public AboutBuilder addEmailLink(String email, String subject, String text) {
        links.add(new Item("E-mail", v -> {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            start(i);
        }));
        return this;
    }

    public AboutBuilder addWebsiteLink(String url) {
        links.add(new Item("Web", v -> open(Uri.parse(url))));
        return this;
    }

    public AboutBuilder addFiveStarsAction() {
        actions.add(new Item("Rate", v -> open(Uri.parse("market://details?id=" + context.getPackageName()))));
        return this;
    }

    public AboutBuilder addShareAction(String subject, String text) {
        actions.add(new Item("Share", v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            start(Intent.createChooser(i, subject));
        }));
        return this;
    }

    public AboutBuilder addUpdateAction() {
        actions.add(new Item("Update", v -> open(Uri.parse("market://details?id=" + context.getPackageName()))));
        return this;
    }

    public AboutBuilder addHelpAction(Intent intent) {
        actions.add(new Item("Help", v -> start(intent)));
        return this;
    }

    public AboutBuilder addLicenseAction(View.OnClickListener listener) {
        actions.add(new Item("Licenses", listener));
        return this;
    }

    private void open(Uri uri) {
        start(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void start(Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // nothing on the device handles it
        }
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    private int id(String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private View divider() {
        View line = new View(context);
        ShapeDrawable d = new ShapeDrawable(new RectShape());
        d.getPaint().setColor(Color.LTGRAY);
        d.getPaint().setStyle(Paint.Style.STROKE);
        d.getPaint().setStrokeWidth(dp(1));
        if (dividerDashGap > 0) {
            d.getPaint().setPathEffect(new DashPathEffect(new float[]{dp(dividerDashGap), dp(dividerDashGap)}, 0));
        }
        line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        line.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(dp(16), dp(8), dp(16), dp(8));
        line.setLayoutParams(lp);
        return line;
    }

    /**
     * Links and actions become text-only buttons here, while the library shows each one with its
     * icon.
     */
    private LinearLayout grid(List<Item> items, int columns) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(columns);
                rows.addView(row);
            }
            Item item = items.get(i);
            TextView b = text(item.label, 14, Color.DKGRAY);
            b.setPadding(dp(8), dp(12), dp(8), dp(12));
            b.setClickable(true);
            b.setOnClickListener(item.action);
            row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return rows;
    }

    /**
     * Returns a plain View, where the library's build() returns its own AboutView.
     */
    public View build() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        // header: cover picture with the personal data block (photo, name, subtitle, brief) over it
        FrameLayout header = new FrameLayout(context);
        ImageView coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (cover != 0) {
            coverView.setImageResource(cover);
        }
        header.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(140)));

        LinearLayout data = new LinearLayout(context);
        data.setId(id("ll_data"));
        data.setOrientation(LinearLayout.VERTICAL);
        data.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams dataLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataLp.setMargins(0, dp(80), 0, 0);
        CircleImageView photoView = new CircleImageView(context);
        if (photo != 0) {
            photoView.setImageResource(photo);
        }
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        data.addView(photoView, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView nameView = text(name == null ? "" : name, 22, Color.BLACK);
        nameView.setId(id("name"));
        data.addView(nameView);
        if (!TextUtils.isEmpty(subTitle)) {
            data.addView(text(subTitle, 14, Color.GRAY));
        }
        if (!TextUtils.isEmpty(brief)) {
            TextView briefView = text(brief, 14, Color.DKGRAY);
            briefView.setPadding(dp(16), dp(8), dp(16), dp(8));
            data.addView(briefView);
        }
        header.addView(data, dataLp);
        page.addView(header);

        // application block
        LinearLayout app = new LinearLayout(context);
        app.setOrientation(LinearLayout.HORIZONTAL);
        app.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setId(id("app_icon"));
        if (appIcon != 0) {
            icon.setImageResource(appIcon);
        }
        app.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView appNameView = text(appName != 0 ? context.getString(appName) : "", 16, Color.BLACK);
        appNameView.setId(id("app_name"));
        appNameView.setPadding(dp(8), 0, 0, 0);
        app.addView(appNameView);
        page.addView(app);

        if (!links.isEmpty()) {
            page.addView(divider());
            page.addView(grid(links, linksColumns));
        }
        if (!actions.isEmpty()) {
            page.addView(divider());
            page.addView(grid(actions, actionsColumns));
        }

        RelativeLayout footer = new RelativeLayout(context);
        footer.setId(id("footer"));
        page.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View content = page;
        // The card is a rounded white background with elevation on the page itself, not the
        // CardView the library wraps the page in.
        if (showAsCard) {
            FrameLayout card = new FrameLayout(context);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dp(4));
            page.setBackground(bg);
            page.setElevation(dp(2));
            page.setClipToOutline(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(8), dp(8), dp(8), dp(8));
            card.addView(page, lp);
            content = card;
        }
        if (wrapScrollView) {
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.addView(content);
            content = scroll;
        }
        return content;
    }
}
