/*
 * Shows an emoji and sticker panel in a PopupWindow that covers the soft keyboard's area at the
 * bottom of the window, sized to the keyboard's measured height. toggle focuses the edit text and
 * calls openKeyboard, which sets showPending and asks the input method to show. The panel then
 * appears either when the global layout listener measures a keyboard taller than 50dp, or when the
 * input method reports an unchanged keyboard state. When the measured height drops back, the panel
 * is dismissed, and dismiss restores the ime options saved on the first toggle. EmojiPopupBuilder
 * collects colors and listeners and assigns them after construction.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Preconditions;
import androidx.viewpager.widget.ViewPager;

import com.elvotra.siju.stickers.emoji.DefaultEmojiController;
import com.elvotra.siju.stickers.emoji.EmojiController;
import com.elvotra.siju.stickers.emoji.EmojiInstaller;
import com.elvotra.siju.stickers.emoji.EmojiPageProvider;
import com.elvotra.siju.stickers.emoji.model.EmojiProvider;
import com.elvotra.siju.stickers.listeners.EmojiResultReceiver;
import com.elvotra.siju.stickers.listeners.OnEmojiBackspaceClickListener;
import com.elvotra.siju.stickers.listeners.OnEmojiPopupDismissListener;
import com.elvotra.siju.stickers.listeners.OnEmojiPopupShownListener;
import com.elvotra.siju.stickers.listeners.OnKeyboardCloseListener;
import com.elvotra.siju.stickers.listeners.OnKeyboardOpenListener;
import com.elvotra.siju.stickers.listeners.OnStickerClickListener;
import com.elvotra.siju.stickers.util.KeyboardUtils;

/**
 * Class that creates the EmojiPopup and provides
 * interaction between the EmojiPopup and the
 * EmojiEditText.
 */
public final class EmojiPopup implements EmojiResultReceiver.OnEmojiResultListener {

    final AppCompatActivity activity;
    final View rootView;
    final CustomEmojiEditText editText;
    /**
     * Set when the measured keyboard height first exceeds the threshold and cleared when it falls
     * back, so the open listener fires once per opening rather than on every layout pass.
     */
    boolean keyboardOpen;
    /**
     * True from openKeyboard until the next showPopup; tells applyKeyboardHeight that the layout
     * pass caused by the keyboard opening should bring the panel up.
     */
    boolean showPending;
    final PopupWindow popupWindow;

    @Nullable OnEmojiPopupShownListener popupShownListener;
    @Nullable OnKeyboardCloseListener keyboardCloseListener;
    @Nullable OnKeyboardOpenListener keyboardOpenListener;
    @Nullable OnEmojiBackspaceClickListener backspaceListener;
    @Nullable OnStickerClickListener stickerClickListener;
    @Nullable OnEmojiPopupDismissListener dismissListener;
    @Nullable EmojiProvider emojiProvider;

    @NonNull
    final EmojiController emojiController;

    /**
     * -1 means nothing saved yet; otherwise holds the edit text's ime options from before
     * openKeyboard added the no-extract flag, restored by dismiss.
     */
    int savedImeOptions = -1;

    /**
     * Delivers showSoftInput results on the main thread to onReceiveResult while this popup is set
     * as its listener.
     */
    final EmojiResultReceiver resultReceiver = new EmojiResultReceiver(
            new Handler(Looper.getMainLooper()));

    /**
     * Constructor.
     *
     * @param rootView  the root View of your layout.
     * @param editText  the EmojiEditText instance.
     * @param emojiPageProvider an instance of EmojiPageProvider (can be null).
     * @param controller The {@link EmojiController} on which actions are performed or null to use
     *                   {@link DefaultEmojiController}.
     */
    EmojiPopup(@NonNull View rootView, @NonNull CustomEmojiEditText editText,
               @Nullable EmojiController controller,
               @Nullable EmojiPageProvider emojiPageProvider,
               @ColorInt int backgroundColor,
               @ColorInt int iconColor,
               @ColorInt int dotsColor,
               @StyleRes int popupAnimationStyle,
               @Nullable ViewPager.PageTransformer pageTransformer) {

        // The activity is resolved from the given view's context, while the stored rootView is
        // that view's window root, so keyboard height is measured across the whole window.
        this.activity = KeyboardUtils.getActivity(rootView.getContext());
        this.rootView = rootView.getRootView();
        this.editText = editText;

        // Without a controller, a DefaultEmojiController bound to the activity is used; dismiss
        // calls reset on whichever one is held.
        emojiController = controller != null ? controller : new DefaultEmojiController(activity);

        popupWindow = new PopupWindow(activity);

        // The content view holding the emoji and sticker pages; it receives the rootView argument
        // as given, not the window root.
        EmotionKeyboardView keyboard = new EmotionKeyboardView(activity, rootView, editText, backgroundColor, iconColor, dotsColor, pageTransformer);

        // Listeners
        keyboard.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View v) {
                // Deletes from the edit text first, then lets the app's listener react;
                // backspaceListener is read at click time, so the value the builder assigns after
                // construction is the one used.
                KeyboardUtils.sendBackspace(editText);

                if (backspaceListener != null) {
                    backspaceListener.onEmojiBackspaceClick(v);
                }
            }
        });
        keyboard.setOnStickerClickListener(new OnStickerClickListener() {
            @Override
            public void onStickerClick(@NonNull Sticker sticker) {
                if (stickerClickListener != null) {
                    stickerClickListener.onStickerClick(sticker);
                }
            }
        });
        popupWindow.setContentView(keyboard);

        // The popup takes no keyboard input, so it can sit over the area the keyboard occupies.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // A bitmap drawable with no bitmap gives the window a background that draws nothing.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onEmojiPopupDismiss();
                }
            }
        });
        // 0 keeps the PopupWindow's default animation.
        if (popupAnimationStyle != 0) {
            popupWindow.setAnimationStyle(popupAnimationStyle);
        }
        // Every layout of the window rechecks keyboard height; this is the only path that notices
        // the keyboard opening or closing by size.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboardState();
        }
    };

    /**
     * Runs on every global layout and chooses between opening and closing handling purely by
     * measured height.
     */
    void checkKeyboardState() {

        int height = KeyboardUtils.getKeyboardHeight(activity, rootView);

        // Heights of 50dp or less count as no keyboard; for example, at density 3 the threshold is
        // 150px, so a 140px reading takes the hidden branch.
        if (height > KeyboardUtils.dpToPx(activity, 50f)) {
            applyKeyboardHeight(height);
        } else {
            onKeyboardHidden();
        }
    }

    private void applyKeyboardHeight(int height) {

        // Sizes are set only when they change, since this runs on every layout pass while the
        // keyboard is up.
        if (popupWindow.getHeight() != height) {
            popupWindow.setHeight(height);
        }

        Rect r = KeyboardUtils.getDisplayRect(activity);

        // In portrait the width is the right edge of the display rect; otherwise it is the full
        // screen width.
        int width = (KeyboardUtils.getOrientation(activity)
                == Configuration.ORIENTATION_PORTRAIT)
                ? r.right : KeyboardUtils.getScreenWidth(activity);

        if (popupWindow.getWidth() != width) {
            popupWindow.setWidth(width);
        }

        if (!keyboardOpen) {
            // The open listener receives the measured height in pixels, once per opening.
            keyboardOpen = true;

            if (keyboardOpenListener != null) {
                keyboardOpenListener.onKeyboardOpen(height);
            }
        }

        // Only a toggle sets showPending, so a keyboard opened by other means just updates size
        // and state without showing the panel.
        if (showPending) {
            showPopup();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // RESULT_SHOWN is left to the layout path, where the keyboard's appearance reaches
        // applyKeyboardHeight via showPending; with either unchanged result no new keyboard layout
        // is expected, so the panel is shown directly at its current size.
        switch (resultCode) {
            case InputMethodManager.RESULT_UNCHANGED_SHOWN:
            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                showPopup();
                break;
        }
    }

    public void toggle() {
        // Opening focuses the edit text so showSoftInput has a focused target; when the panel is
        // already showing, toggle only dismisses.
        if (!popupWindow.isShowing()) {

            // The original options are captured once, before openKeyboard adds its flag, and only
            // when soft input is allowed, since only then does openKeyboard change them.
            if (KeyboardUtils.isSoftInputAllowed(activity, editText)) {
                if (this.savedImeOptions == -1) {
                    this.savedImeOptions = editText.getImeOptions();
                }
            }

            editText.setFocusableInTouchMode(true);
            editText.requestFocus();

            openKeyboard();
        } else {
            dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    private void onKeyboardHidden() {
        // Any height at or below the threshold lands here on each layout pass, so the close
        // listener is called again on every such pass, not just once.
        keyboardOpen = false;

        if (keyboardCloseListener != null) {
            keyboardCloseListener.onKeyboardClose();
        }

        if (isShowing()) {
            dismiss();
        }
    }

    private void openKeyboard() {
        // Marked pending before the keyboard is requested, so whichever arrives first, the layout
        // pass or the result callback, shows the panel.
        showPending = true;

        final InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (KeyboardUtils.isSoftInputAllowed(activity, editText)) {
            // The no-extract flag keeps the input method from going fullscreen with its own
            // extracted text view; restartInput makes it read the changed options.
            editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            if (imm != null) {
                imm.restartInput(editText);
            }
        }

        if (imm != null) {
            // Set again on each open because dismiss clears it.
            resultReceiver.setListener(this);
            imm.showSoftInput(editText, 0, resultReceiver);
        }
    }

    public void dismiss() {

        // Order: hide the window, reset the controller, stop reacting to pending keyboard results,
        // then restore the ime options.
        popupWindow.dismiss();

        emojiController.reset();

        resultReceiver.setListener(null);

        // Restores only if options were saved; savedImeOptions is not reset here, so later
        // dismissals restore the same saved value again.
        if (savedImeOptions != -1) {
            editText.setImeOptions(savedImeOptions);

            final InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.restartInput(editText);
            }

            // AutofillManager exists from API 26; cancel ends the current autofill session after
            // the input has been restarted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AutofillManager afm = activity.getSystemService(AutofillManager.class);

                if (afm != null) {
                    afm.cancel();
                }
            }
        }
    }

    void showPopup() {

        // Cleared before showing, so a later layout pass does not show the panel a second time.
        showPending = false;

        // Anchored at the bottom of the window root with no offset, which, together with the
        // keyboard-sized height, places it where the keyboard is.
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

        if (popupShownListener != null) {
            popupShownListener.onEmojiPopupShown();
        }
    }

    /**
     * Builder class for {@link EmojiPopup} objects.
     */
    public static final class EmojiPopupBuilder {
        @ColorInt private int backgroundColor;
        @ColorInt private int iconColor;
        @ColorInt private int accentColor;
        @StyleRes private int popupAnimationStyle;
        @Nullable private ViewPager.PageTransformer pageTransformer;

        @Nullable private OnEmojiPopupShownListener popupShownListener;
        @Nullable private OnKeyboardCloseListener keyboardCloseListener;
        @Nullable private OnKeyboardOpenListener keyboardOpenListener;
        @Nullable private OnEmojiBackspaceClickListener backspaceListener;
        @Nullable private EmojiProvider emojiProvider;
        @Nullable private OnStickerClickListener stickerClickListener;
        @Nullable private OnEmojiPopupDismissListener dismissListener;
        @Nullable private EmojiController emojiController;
        @Nullable private EmojiPageProvider emojiPageProvider;
        @NonNull private final View rootView;

        private EmojiPopupBuilder(View rootView) {
            // A builder cannot exist without a root view; the popup measures the keyboard from it.
            this.rootView = Preconditions.checkNotNull(rootView, "The root View can't be null");
        }

        @CheckResult
        public static EmojiPopupBuilder from(View rootView) {
            return new EmojiPopupBuilder(rootView);
        }

        @CheckResult
        public EmojiPopupBuilder setBackgroundColor(@ColorInt int backgroundColor){
            this.backgroundColor = backgroundColor;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setIconColor(@ColorInt int iconColor){
            this.iconColor = iconColor;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setEmojiProvider(EmojiProvider emojiProvider){
            this.emojiProvider = emojiProvider;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setBackspaceListener(OnEmojiBackspaceClickListener backspaceListener){
            this.backspaceListener = backspaceListener;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setDismissListener(OnEmojiPopupDismissListener dismissListener){
            this.dismissListener = dismissListener;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setPopupShownListener(OnEmojiPopupShownListener popupShownListener){
            this.popupShownListener = popupShownListener;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setKeyboardOpenListener(OnKeyboardOpenListener keyboardOpenListener){
            this.keyboardOpenListener = keyboardOpenListener;
            return this;
        }
        @CheckResult
        public EmojiPopupBuilder setStickerClickListener(OnStickerClickListener stickerClickListener){
            this.stickerClickListener = stickerClickListener;
            return this;
        }

        /**
         * Build the {@link EmojiPopup} instance with defined params.
         *
         * @param editText the EmojiEditText instance.
         *
         * @return the EmojiPopup instance.
         */
        @CheckResult
        public EmojiPopup build(@NonNull CustomEmojiEditText editText) {
            // The shared EmojiInstaller's install runs before the popup and its emoji pages are
            // created.
            EmojiInstaller.getInstance().install();

            Preconditions.checkNotNull(editText, "EditText can't be null");

            EmojiPopup emojiPopup =
                    new EmojiPopup(rootView, editText, emojiController, emojiPageProvider, backgroundColor, iconColor, accentColor, popupAnimationStyle, pageTransformer);

            // Listeners are copied after construction; the popup's internal callbacks read these
            // fields when they fire, so late assignment still takes effect.
            emojiPopup.keyboardCloseListener = keyboardCloseListener;
            emojiPopup.emojiProvider = emojiProvider;
            emojiPopup.keyboardOpenListener = keyboardOpenListener;
            emojiPopup.popupShownListener = popupShownListener;
            emojiPopup.dismissListener = dismissListener;
            emojiPopup.backspaceListener = backspaceListener;
            emojiPopup.stickerClickListener = stickerClickListener;

            return emojiPopup;
        }
    }
}
