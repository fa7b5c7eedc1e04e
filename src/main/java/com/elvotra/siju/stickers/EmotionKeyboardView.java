/*
 * Builds the popup's content: a two-page ViewPager holding the emoji page and the sticker page, a
 * SmartTabLayout row of icon tabs bound to it, and a backspace button. The constructor inflates
 * the layout, takes the accent color from the theme and calls setupTabs, which creates the pager
 * adapter and tab views. Scrolling between pages swaps the highlighted tab icon and shows the
 * backspace button only on the emoji page. The two setters forward backspace and sticker clicks to
 * the listeners that EmojiPopup installs.
 */
package com.elvotra.siju.stickers;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.listeners.OnEmojiBackspaceClickListener;
import com.elvotra.siju.stickers.listeners.OnStickerClickListener;
import com.elvotra.siju.stickers.util.DrawableTinter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.concurrent.TimeUnit;

/**
 * EmotionKeyboardView that displays the EmotionKeyboardPager on the screen.
 */
@SuppressLint("ViewConstructor")
public final class EmotionKeyboardView extends LinearLayout {

    private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1) / 2;
    @ColorInt
    private final int accentColor;
    @ColorInt
    private final int backgroundColor;
    /**
     * OnEmojiBackspaceClickListener that receives callbacks
     * when the backspace button on the emoji popup was clicked.
     */
    @Nullable
    OnEmojiBackspaceClickListener backspaceListener;
    @Nullable
    OnStickerClickListener stickerClickListener;
    private ViewPager viewPager;
    /**
     * One entry per pager page, matching the adapter's count of two; filled when the tab layout
     * builds its tabs and read on every scroll.
     */
    private ImageView[] tabIcons = new ImageView[2];
    private int selectedPage = -1;
    private View rootView;
    private AppCompatActivity activity;
    private ImageView backspaceButton;
    private CustomEmojiEditText editText;
    private int iconColor;

    public EmotionKeyboardView(AppCompatActivity context, View rootView, CustomEmojiEditText editText, @ColorInt int backgroundColor, @ColorInt int iconColor,
                               @ColorInt int accentColor,
                               @Nullable ViewPager.PageTransformer pageTransformer) {
        super(context);
        this.activity = context;
        // Inflates into this view, so the layout's children are found with findViewById on this
        // object.
        inflate(context, R.layout.rsc_emotion_keyboard, this);
        setOrientation(VERTICAL);

        // The accent is read from the theme's colorAccent and replaces the accentColor argument,
        // so the argument's value is never kept.
        TypedValue typedValue = new TypedValue();
        activity.getTheme()
                .resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
        this.accentColor = accentColor;
        this.backgroundColor = backgroundColor;
        backspaceButton = findViewById(R.id.backspace);
        this.editText = editText;
        this.rootView = rootView;
        this.iconColor = iconColor;

        setupTabs(context);
    }

    /**
     * Initializes the EmotionKeyboardPager
     */
    private void setupTabs(AppCompatActivity context) {

        viewPager = findViewById(R.id.emotion_viewpager);
        viewPager.setBackgroundColor(backgroundColor);
        // The adapter receives iconColor as its tint, backgroundColor as its tab color, and the
        // theme accent.
        EmotionsPagerAdapter emotionsPagerAdapter = new EmotionsPagerAdapter(context, rootView, editText, iconColor, backgroundColor, accentColor);
        viewPager.setAdapter(emotionsPagerAdapter);

        LinearLayout tabContainer = findViewById(R.id.tab_container);
        tabContainer.setBackgroundColor(backgroundColor);

        // Initialize the SmartTabLayout (EmotionKeyboardPager) that contains the tabs
        final SmartTabLayout emotionKeyboardPager = findViewById(R.id.emotion_tabs);
        emotionKeyboardPager.setSelectedIndicatorColors(android.R.color.transparent);
        emotionKeyboardPager.setBackgroundColor(backgroundColor); //setBackgroundColor
        final LayoutInflater inflater = LayoutInflater.from(context);
        emotionKeyboardPager.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                // Position 0 gets the emoji icon and every other position the sticker icon; each
                // view is kept in tabIcons so the scroll listener can swap images later.
                ImageView imageView = (ImageView) inflater.inflate(R.layout.rsc_emotion_tab_icon_view,
                        container, false);
                int draw;
                if(position == 0){
                    draw = R.drawable.ic_icon_emot;
                    tabIcons[position] = imageView;
                }
                else{
                    draw = R.drawable.ic_siju_icon_chat_sticker;
                    tabIcons[position] = imageView;
                }
                imageView.setImageResource(draw);
                return imageView;
            }
        });

        // Registered on the tab layout, which forwards pager scroll events here once setViewPager
        // binds the two.
        emotionKeyboardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left edge during a scroll; dragging from emoji to
                // stickers keeps it 0 until the sticker page fills the pager, so the emoji tab
                // stays highlighted and backspace stays visible until then.
                if(position != 0) {
                    tabIcons[0].setImageResource(R.drawable.ic_icon_emot);
                    // The active page's icon is an activated drawable tinted with the accent,
                    // while the other tab goes back to its plain resource.
                    tabIcons[1].setImageDrawable(DrawableTinter.tint(activity.getResources().getDrawable(R.drawable.ic_siju_icon_chat_sticker_activated), accentColor));
                    backspaceButton.setVisibility(GONE);
                }
                else{
                    tabIcons[0].setImageDrawable(DrawableTinter.tint(activity.getResources().getDrawable(R.drawable.ic_icon_emot_activated),accentColor));
                    tabIcons[1].setImageResource(R.drawable.ic_siju_icon_chat_sticker);
                    backspaceButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Associate the EmotionKeyboardPager with the ViewPager
        emotionKeyboardPager.setViewPager(viewPager);
    }

    /**
     * Sets the emoji backspace listener that receives callbacks
     * when the backspace button on the emoji popup was clicked.
     *
     * @param listener the backspace click listener to set.
     */
    public void setOnEmojiBackspaceClickListener(@Nullable
                                                 final OnEmojiBackspaceClickListener listener) {

        this.backspaceListener = listener;

        // The same view the scroll handler hides on the sticker page; it is tinted with iconColor.
        final ImageButton backspace = findViewById(R.id.backspace);
        backspace.setColorFilter(iconColor);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured argument is used, so passing null makes the button do nothing.
                if (listener != null) {
                    listener.onEmojiBackspaceClick(backspace);
                }
            }
        });
    }
    public void setOnStickerClickListener(@Nullable OnStickerClickListener stickerClickListener){
        this.stickerClickListener = stickerClickListener;
        // Setting the same adapter again makes the pager rebuild its pages, so the sticker page is
        // recreated with the new listener; a StickerPanel only receives the listener when it is
        // constructed.
        EmotionsPagerAdapter emotionsPagerAdapter = (EmotionsPagerAdapter) viewPager.getAdapter();
        emotionsPagerAdapter.setStickerClickListener(stickerClickListener);
        viewPager.setAdapter(emotionsPagerAdapter);
    }
}
