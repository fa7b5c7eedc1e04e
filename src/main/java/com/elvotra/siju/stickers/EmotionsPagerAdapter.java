/*
 * Supplies the two pages of the emotion keyboard: page 0 is the emoji layout driven by an
 * EmojiPageController, and any other position is the sticker layout driven by a StickerPanel. Each
 * page view is added to the container and returned as its own key, which isViewFromObject matches
 * by equality.
 */
package com.elvotra.siju.stickers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.emoji.EmojiPageController;
import com.elvotra.siju.stickers.listeners.OnStickerClickListener;

public class EmotionsPagerAdapter extends PagerAdapter {

    private AppCompatActivity activity;
    private View rootView;
    private CustomEmojiEditText editText;
    private int tintColor;
    private int accentColor;
    private int tabColor;
    private OnStickerClickListener stickerClickListener;

    public EmotionsPagerAdapter(@NonNull AppCompatActivity activity,
                                @NonNull View rootView,
                                @NonNull CustomEmojiEditText editText,
                                @ColorInt int tintColor,
                                @ColorInt int tabColor,
                                @ColorInt int accentColor){

        this.activity = activity;
        this.rootView = rootView;
        this.editText = editText;
        this.accentColor = accentColor;
        this.tabColor = tabColor;
        this.tintColor = tintColor;
    }

    /**
     * Read only when the sticker page is instantiated, so a change applies only to pages created
     * afterwards.
     */
    public void setStickerClickListener(@Nullable OnStickerClickListener stickerClickListener){
        this.stickerClickListener = stickerClickListener;
    }

    @Override
    public int getCount() {
        // Must stay equal to the size of the tab icon array in EmotionKeyboardView.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are empty because the tab row shows icons from its own tab provider.
        return "";
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        View rootView;
        if(position == 0){
            // Inflated without a parent and added to the container below; the controller gets both
            // the outer root view and this page's view.
            rootView = inflater.inflate(R.layout.rsc_emoji_keyboard, null, false);
            // The adapter keeps no reference to the controller or panel it creates.
            new EmojiPageController(activity, this.rootView, rootView, editText, accentColor, false);
        }
        else{
            rootView = inflater.inflate(R.layout.rsc_sticker_keyboard, null, false);
            // The activity fills two arguments, and the current sticker click listener is handed
            // over at creation.
            new StickerPanel(activity, activity, rootView, tintColor, tabColor, accentColor, stickerClickListener);
        }



        container.addView(rootView);
        return rootView;

    }
}
