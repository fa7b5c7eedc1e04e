/*
 * Static helpers shared by the popups, with no state of their own. They find the hosting activity,
 * measure screen and keyboard sizes from the window's visible display frame, send a backspace to a
 * field, and check whether a field still lacks the no-extract IME flag. Every call reads the
 * current window or resource state, so a result depends on when it is taken. Before the root view
 * is laid out its height is 0, and getKeyboardHeight then clamps to 0.
 */
package com.elvotra.siju.stickers.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen, size and soft-keyboard helpers of the emoji/sticker popup and the chat options popup.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Unwraps the context down to the activity that hosts it. The popups need an AppCompatActivity,
     * so any other context is refused.
     */
    public static AppCompatActivity getActivity(Context context) {
        Context current = context;
        // Walks down the chain of ContextWrapper base contexts, so a themed or otherwise wrapped
        // context still reaches its activity.
        while (current != null) {
            if (current instanceof AppCompatActivity) {
                return (AppCompatActivity) current;
            }
            if (!(current instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            // Stops when a wrapper returns itself as its base; otherwise the loop would never end.
            if (base == current) {
                break;
            }
            current = base;
        }
        // Reached for a null context or for a chain that ends without an AppCompatActivity, for
        // example an application context.
        throw new IllegalArgumentException("The context is not hosted by an AppCompatActivity: " + context);
    }

    /**
     * Deletes one character before the cursor, as the backspace key of the soft keyboard does.
     */
    public static void sendBackspace(EditText editText) {
        // Both a down and an up event are sent, so the field receives a complete key press, just
        // as from a hardware key.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Height in pixels of the part of the window that the visible display frame leaves out at the
     * bottom, which is where the soft keyboard sits. With no keyboard this is 0 or the height of the
     * navigation bar; callers compare it with a 50 dp threshold.
     */
    public static int getKeyboardHeight(Activity activity, View rootView) {
        Rect visible = getDisplayRect(activity);
        int windowHeight = rootView.getRootView().getHeight();
        // Example: a window 2000 px tall whose visible frame ends at 1200 gives 800. The clamp
        // keeps the result at 0 when the frame's bottom lies past the window height, as it does
        // before layout, when the root height is still 0.
        int height = windowHeight - visible.bottom;
        return Math.max(height, 0);
    }

    public static int dpToPx(Context context, float dp) {
        // Applies the device density and rounds to the nearest pixel. For example, 50 dp at
        // density 2.75 is 137.5, which rounds to 138.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The window's visible display frame: the part of the screen not covered by system bars or the
     * soft keyboard.
     */
    public static Rect getDisplayRect(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /**
     * One of {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_LANDSCAPE}.
     */
    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static int getScreenWidth(Activity activity) {
        // Width of the current display metrics, which changes with the current orientation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True when the soft keyboard may open over the popup in its full-screen (extract) editor: the
     * screen is in landscape and the field does not yet carry IME_FLAG_NO_EXTRACT_UI. The popups
     * then save the field's IME options and add that flag.
     */
    public static boolean isSoftInputAllowed(Activity activity, EditText editText) {
        // In portrait this is always false. Example: in landscape, imeOptions of 0 gives true, and
        // the same field with IME_FLAG_NO_EXTRACT_UI already set gives false.
        return getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE
                && (editText.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0;
    }
}
