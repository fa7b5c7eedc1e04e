/*
 * Shows a panel of options and recent images in a PopupWindow sized to the soft keyboard and
 * placed where the keyboard sits. toggle focuses the EditText, marks the popup as pending and asks
 * the input method to show the keyboard. A global layout listener then measures the keyboard on
 * every layout pass. Above 50dp it resizes the window and shows the pending popup; otherwise it
 * treats the keyboard as closed and dismisses. If the input method reports the keyboard unchanged,
 * onReceiveResult shows the popup directly, and dismiss restores the EditText's saved IME options.
 */
package com.elvotra.siju.optionchatactivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;
import androidx.viewpager.widget.ViewPager;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.listeners.EmojiResultReceiver;
import com.elvotra.siju.stickers.util.KeyboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class OptionsPopup implements EmojiResultReceiver.OnEmojiResultListener {

    // ---------------------------------------------------------------------------------------------
    // ----------------------------------------- Builder -------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public static final class Builder {
        @StyleRes
        private int animationStyle;
        @ColorInt
        private int backgroundColor;
        @ColorInt
        private int textColor;
        @ColorInt
        private int accentColor;
        @NonNull
        private final View rootView;
        @Nullable
        private EmojiPopupListener popupShownListener;
        @Nullable
        private KeyboardClosedListener keyboardClosedListener;
        @Nullable
        private KeyboardOpenListener keyboardOpenListener;
        @Nullable
        private OptionsClickListener optionsListener;
        @Nullable
        private DismissListener dismissListener;
        @Nullable
        private List<OptionItem> options;
        private boolean lightIcons = false;

        @Nullable
        private ViewPager.PageTransformer pageTransformer;

        /**
         * A null root view fails here, at create, rather than later inside build.
         */
        private Builder(View rootView) {
            this.rootView = Preconditions.checkNotNull(rootView, "The root View can't be null");
        }

        /**
         * Create a new instance of the Builder class.
         *
         * @param rootView The top most {@link View} in which management has to be done.
         * @return A new {@link Builder} instance.
         */
        @CheckResult
        public static Builder create(View rootView) {
            return new Builder(rootView);
        }

        /**
         * Sets the background color of the {@link OptionsPopup}.
         *
         * @param backgroundColor The background color.
         * @return The current {@link Builder} instance.
         */
        @SuppressWarnings("WeakerAccess")
        @CheckResult
        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }


        /**
         * Sets a listener for option clicks.
         *
         * @param listener The listener.
         * @return The current {@link Builder} instance.
         */
        @SuppressWarnings({"WeakerAccess", "unused"})
        @CheckResult
        public Builder setOptionsListener(@Nullable OptionsClickListener listener) {
            this.optionsListener = listener;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @CheckResult
        public Builder setPopupShownListener(@Nullable EmojiPopupListener popupShownListener) {
            this.popupShownListener = popupShownListener;
            return this;
        }

        /**
         * Sets a listener for keyboard open events.
         *
         * @param listener The listener.
         * @return The current {@link Builder} instance.
         */
        @SuppressWarnings("UnusedReturnValue")
        @CheckResult
        public Builder setKeyboardOpenListener(@Nullable KeyboardOpenListener listener) {
            this.keyboardOpenListener = listener;
            return this;
        }

        @CheckResult
        public Builder setOptions(@Nullable List<OptionItem> options) {
            this.options = options;
            return this;
        }

        /**
         * Decides the text color chosen in build and is passed on to animateOption when an option
         * is shown.
         */
        @CheckResult
        public Builder setLightIcons(boolean light) {
            this.lightIcons = light;
            return this;
        }

        /**
         * Create a new instance of {@link OptionsPopup} with this builder configuration.
         *
         * @param editText The EditText to attach to the popup.
         * @return A new instance of {@link OptionsPopup}.
         */
        @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
        @CheckResult
        public OptionsPopup build(@NonNull EditText editText) {
            // The text color is always derived here from lightIcons. accentColor, animationStyle
            // and pageTransformer have no setter in this Builder, so they reach the constructor
            // with their defaults of 0 or null.
            textColor = lightIcons ? rootView.getContext().getResources().getColor(R.color.color_icons) :
                    rootView.getContext().getResources().getColor(R.color.colorIconsDark);
            OptionsPopup optionsPopup = new OptionsPopup(rootView, editText, backgroundColor,
                    textColor, accentColor, animationStyle, pageTransformer, options);
            // These are assigned after the constructor has already run setupContent; that still
            // works because the forwarding listener reads optionsListener each time it is called.
            optionsPopup.keyboardClosedListener = keyboardClosedListener;
            optionsPopup.keyboardOpenListener = keyboardOpenListener;
            optionsPopup.emojiPopupListener = popupShownListener;
            optionsPopup.dismissListener = dismissListener;
            optionsPopup.optionsListener = optionsListener;
            optionsPopup.lightIcons = lightIcons;
            return optionsPopup;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --------------------------------------- Listeners -------------------------------------------
    // ---------------------------------------------------------------------------------------------
    static final String TAG = "h";
    /**
     * Copied from the Builder and passed to ChatOptionsView.animateOption in showOption.
     */
    boolean lightIcons = false;
    @Nullable
    OptionsClickListener optionsListener;
    @Nullable
    DismissListener dismissListener;
    @Nullable
    EmojiPopupListener emojiPopupListener;
    @Nullable
    KeyboardOpenListener keyboardOpenListener;
    @Nullable
    KeyboardClosedListener keyboardClosedListener;
    @Nullable
    ViewPager.PageTransformer pageTransformer;
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // -------------------------------------- Properties -------------------------------------------
    // ---------------------------------------------------------------------------------------------
    List<OptionItem> options;
    int textColor, backgroundColor, accentColor;
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------- Fields ---------------------------------------------
    // ---------------------------------------------------------------------------------------------
    final View rootView;
    @SuppressWarnings("CanBeFinal")
    @NonNull
    final ChatOptionsView contentView;
    final PopupWindow popupWindow;
    final AppCompatActivity activity;
    final EditText editText;
    /**
     * -1 means no IME options have been saved; toggle saves them once and dismiss restores them.
     */
    int savedImeOptions = -1;
    @SuppressWarnings("CanBeFinal")
    @NonNull
    final EmojiResultReceiver resultReceiver = new EmojiResultReceiver(new Handler(Looper.getMainLooper()));
    /**
     * Set when a show has been requested but the keyboard height is not known yet; the next
     * adjustSize or an unchanged result shows the popup.
     */
    boolean showAtBottomPending;
    /**
     * Makes keyboardOpenListener fire once per keyboard opening rather than on every layout pass;
     * handleKeyboardHidden resets it.
     */
    boolean keyboardOpened;
    // ---------------------------------------------------------------------------------------------

    OptionsPopup(@NonNull View rootView, @NonNull EditText editText,
                 @ColorInt int backgroundColor, @ColorInt int textColor, @ColorInt int accentColor,
                 @StyleRes int animationStyle, @Nullable ViewPager.PageTransformer pageTransformer, List<OptionItem> options) {
        // The root view's context must resolve to an AppCompatActivity or this cast throws.
        this.activity = (AppCompatActivity) KeyboardUtils.getActivity(rootView.getContext());
        // The top of the view hierarchy is kept as the anchor for showAtLocation and for measuring
        // the keyboard.
        this.rootView = rootView.getRootView();
        this.editText = editText;
        this.options = options;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.pageTransformer = pageTransformer;
        this.popupWindow = new PopupWindow(activity);
        this.contentView = new ChatOptionsView(activity, rootView, editText,
                backgroundColor, textColor, accentColor,
                pageTransformer);
        // Fills the panel once at construction; toggle calls it again on each opening to refresh
        // the image list.
        setupContent();
        // The popup never needs the input method itself, so it can be shown over the keyboard area
        // while the EditText keeps the keyboard.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),
                (Bitmap) null));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }

            }
        });

        // With 0 the PopupWindow keeps its own default animation.
        if (animationStyle != 0) {
            popupWindow.setAnimationStyle(animationStyle);
        }

        // Field initializers run before the constructor body, so globalLayoutListener is already
        // set when it is registered here.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Makes the window exactly as tall as the keyboard and as wide as the screen. In portrait the
     * width is the display rect's right edge, otherwise the screen width; both are set only when
     * they change.
     */
    private void adjustSize(int keyboardHeight) {
        if (popupWindow.getHeight() != keyboardHeight) {
            popupWindow.setHeight(keyboardHeight);
        }
        Rect screenRect = KeyboardUtils.getDisplayRect(activity);
        int newWidth = KeyboardUtils.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ?
                screenRect.right : KeyboardUtils.getScreenWidth(activity);
        if (popupWindow.getWidth() != newWidth)
            popupWindow.setWidth(newWidth);
        if (!keyboardOpened) {
            keyboardOpened = true;
            if (keyboardOpenListener != null)
                keyboardOpenListener.onKeyboardOpen(keyboardHeight);
        }
        if (showAtBottomPending)
            showPopup();
    }

    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    private List<String> loadRecentImages() {
        final String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE
        };
        List<String> result = new ArrayList<>();

        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor != null) {
            int count = 0;
            // Only readable files that exist count toward the 10, so rows with a null or
            // unreadable path are skipped and the scan goes on further.
            while (cursor.moveToNext() && count < 10) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (file.canRead() && file.exists()) {
                    count++;
                    result.add(path);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Runs on every layout pass that finds no keyboard, so keyboardClosedListener can be called
     * repeatedly while the keyboard stays closed.
     */
    private void handleKeyboardHidden() {
        keyboardOpened = false;
        if (keyboardClosedListener != null)
            keyboardClosedListener.onKeyboardClosed();
        if (isShowing())
            dismiss();
    }

    /**
     * Shows the popup after the keyboard appears rather than at once: the pending flag is picked
     * up by adjustSize or onReceiveResult.
     */
    private void showAtBottom() {
        Log.d(TAG, "showAtBottomPending");
        showAtBottomPending = true;
        final InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (KeyboardUtils.isSoftInputAllowed(activity, editText)) {
            // IME_FLAG_NO_EXTRACT_UI keeps the input method from going full screen, e.g. in
            // landscape, which would hide the popup's area; restartInput makes the new option take
            // effect.
            editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (imm != null) {
                imm.restartInput(editText);
            }
        }
        if (imm != null) {
            // The receiver forwards the show result to onReceiveResult; dismiss clears it again.
            resultReceiver.setListener(this);
            imm.showSoftInput(editText, 0, resultReceiver);
        }

    }

    /**
     * Without both the read and write storage permissions, an empty image list is set instead of
     * querying the media store.
     */
    public void setupContent() {
        contentView.scrollToTop();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            contentView.setImagesList(loadRecentImages());
        } else {
            contentView.setImagesList(new ArrayList<String>());
        }
        contentView.setOptionsList(options);
        // Each callback forwards to optionsListener only if it is set at the moment of the call.
        contentView.setOnOptionsClickListener(new OptionsClickListener() {
            @Override
            public void onCancel() {
                if (optionsListener != null) {
                    optionsListener.onCancel();

                }
            }

            @Override
            public void onOptionSelected(@NonNull String keySelected) {
                if (optionsListener != null) {
                    optionsListener.onOptionSelected(keySelected);

                }
            }

            @Override
            public void onMotionSelected(@NonNull String keySelected, String colorHex) {
                Log.d(TAG, "sendMotionMessage" + keySelected);
                if (optionsListener != null) {
                    optionsListener.onMotionSelected(keySelected, colorHex);

                }
            }
        });
        popupWindow.setContentView(contentView);
    }

    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboardHeight();
        }
    };

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The keyboard does not change, so no layout pass follows and the popup is shown at once.
        // The other results leave the popup pending for the layout listener.
        if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
            showPopup();
        }
    }

    public void showOption(OptionItem optionItem) {
        contentView.animateOption(optionItem, lightIcons);
    }

    /**
     * The threshold is 50dp, e.g. 100px at density 2.0: a measured height of 600px counts as open
     * and resizes the popup, while 0 or 80px counts as closed.
     */
    void checkKeyboardHeight() {
        final int keyboardHeight = KeyboardUtils.getKeyboardHeight(activity, rootView);
        if (keyboardHeight > KeyboardUtils.dpToPx(activity, 50))
            adjustSize(keyboardHeight);
        else handleKeyboardHidden();
    }

    /**
     * Toggles the visibility state of the {@link OptionsPopup}.
     */
    public void toggle() {
        // Opening saves the IME options once, focuses the EditText, requests the keyboard and then
        // refreshes the content; a second call while showing dismisses.
        if (!popupWindow.isShowing()) {
            // Saved only while savedImeOptions is -1, so the options from the first opening are
            // kept and are not overwritten by the NO_EXTRACT_UI flag added later.
            if (KeyboardUtils.isSoftInputAllowed(activity, editText) && savedImeOptions == -1) {
                this.savedImeOptions = editText.getImeOptions();
            }
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            showAtBottom();
            setupContent();
        } else {
            dismiss();
        }
    }

    /**
     * Returns true if the {@link OptionsPopup} is currently visible.
     *
     * @return Whether the {@link OptionsPopup} is currently showing or not.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Dismiss the currently visible {@link OptionsPopup}.
     */
    @SuppressWarnings("WeakerAccess")
    public void dismiss() {
        popupWindow.dismiss();
        // Clearing the listener stops a late keyboard result from showing the popup again after it
        // was dismissed.
        resultReceiver.setListener(null);

        // Restores the saved IME options and restarts input so the keyboard returns to the
        // EditText's own configuration.
        if (savedImeOptions != -1) {
            editText.setImeOptions(savedImeOptions);
            final InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(editText);
            }
            // AutofillManager exists only from Android O onward; any autofill session started
            // during the popup is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AutofillManager afm = activity.getSystemService(AutofillManager.class);
                if (afm != null) {
                    afm.cancel();
                }
            }
        }
    }

    /**
     * The pending flag is cleared first so later layout passes do not show the popup again, and
     * the window is anchored to the bottom of the root view where the keyboard is.
     */
    void showPopup() {
        showAtBottomPending = false;
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        if (emojiPopupListener != null) {
            emojiPopupListener.onEmojiPopupShown();
        }
    }
}
