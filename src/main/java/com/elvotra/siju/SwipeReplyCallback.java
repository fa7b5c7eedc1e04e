/*
 * Lets a chat item be swiped right to reply, without drag-reordering and without the item being
 * swiped away. getMovementFlags allows rightward swipes only, and onChildDraw moves items whose
 * message can be quoted, caps their travel near 130dp and draws a reply circle behind them. A
 * touch listener on the RecyclerView waits for the finger to lift or the gesture to cancel. If the
 * item was then pulled at least 100dp, onReply gets its position, and convertToAbsoluteDirection
 * reports no direction once, so ItemTouchHelper slides the item back instead of completing the
 * swipe.
 */
package com.elvotra.siju;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeReplyCallback extends ItemTouchHelper.Callback {
    SwipeReplyCallback(Context context, OnReplyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private Context context;
    private OnReplyListener listener;
    private Drawable replyIcon;
    private Drawable circleBackground;
    private View itemView;
    private RecyclerView.ViewHolder swipingHolder = null;
    /**
     * Holds the last dX that was drawn, so a further rightward drag can be told apart from a drag
     * back.
     */
    private float lastDx = 0;
    /**
     * The icon animation phase, kept between 0 and 1.
     */
    private float swipeProgress = 0;
    /**
     * A millisecond timestamp used to measure the time between frames.
     */
    private long lastFrameTime = 0;
    private boolean swipeLocked = false;

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Drag-reordering is not supported.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The item view and both drawables are replaced on every call, so the drawing code and the
        // touch listener act on whichever item was queried last.
        itemView = viewHolder.itemView;
        replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_correo_flecharesponder_100px);
        circleBackground = ContextCompat.getDrawable(context, R.drawable.circle_blue);
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // This replaces any earlier touch listener on the RecyclerView. It runs on every swipe
        // frame, so the newest holder wins.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This is true only on ACTION_UP or ACTION_CANCEL; any other event, such as a
                // move, sets it back to false.
                swipeLocked = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                if (swipeLocked && Math.abs(itemView.getTranslationX()) >= ChatUtils.dpToPx(100f))
                    listener.onReply(holder.getAdapterPosition());
                return false;
            }
        });
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // The flag is cleared after one use, so later calls get the normal direction again.
        if (swipeLocked) {
            swipeLocked = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    private boolean hapticFired = false;
    private boolean swiping = false;

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Items whose message cannot be quoted neither move nor show an icon.
        ChatAdapter adapter = (ChatAdapter) recyclerView.getAdapter();

        if (adapter != null && adapter.getMessageAt(viewHolder.getAdapterPosition()).canBeQuoted()) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) setupTouchListener(recyclerView, viewHolder);
            // Stop moving the item once it is dragged past the limit, unless it moves back
            if (itemView.getTranslationX() < ChatUtils.dpToPx(130f) || dX < lastDx) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                lastDx = dX;
                swiping = true;
            }
            swipingHolder = viewHolder;
            drawReplyIcon(c);
        }
    }

    // Draws the reply icon on its circle, growing and fading with the swipe distance
    private void drawReplyIcon(Canvas canvas) {
        if (swipingHolder == null) return;
        float translationX = itemView.getTranslationX();
        long now = System.currentTimeMillis();
        // dt is capped at 17 ms, so a long pause or the first frame (lastFrameTime 0) moves
        // progress by at most 17/180, about 0.094.
        float dt = Math.min(17, now - lastFrameTime);
        lastFrameTime = now;
        boolean show = translationX >= ChatUtils.dpToPx(30f);
        if (show) {
            if (swipeProgress < 1) {
                // At the capped step, a full grow takes about 11 frames of 17 ms, roughly 180 ms.
                // invalidate keeps frames coming until the limit is reached.
                swipeProgress += dt / 180;
                if (swipeProgress > 1) swipeProgress = 1;
                else itemView.invalidate();
            }
        } else {
            if (translationX <= 0) {
                swipeProgress = 0;
                swiping = false;
                hapticFired = false;
            } else if (swipeProgress > 0) {
                swipeProgress -= dt / 180;
                // Below 0.1 the value snaps to 0, which ends the fade-out.
                if (swipeProgress < 0.1f) swipeProgress = 0;
                else itemView.invalidate();
            }
        }

        float alpha, scale;
        if (show) {
            // The icon grows to an overshoot and then settles. Progress 0.4 gives alpha 0.5 and
            // scale 0.6; scale peaks at 1.2 at 0.8 and falls back to 1.0 at progress 1, where
            // alpha reaches 1.25 and is clamped to 255 below.
            if (swipeProgress <= 0.8f) {
                alpha = swipeProgress / 0.8f;
                scale = 1.2f * (swipeProgress / 0.8f);
            } else {
                alpha = swipeProgress / 0.8f;
                scale = 1.2f - ((swipeProgress - 0.8f) / 0.2f) * 0.2f;
            }
        } else {
            alpha = swipeProgress;
            scale = swipeProgress;
        }

        int a = (int) Math.min(255, alpha * 255);
        circleBackground.setAlpha(a);
        replyIcon.setAlpha(a);

        // Haptic feedback fires once per swipe; hapticFired is cleared only when the item returns
        // to 0.
        if (swiping && !hapticFired && itemView.getTranslationX() >= ChatUtils.dpToPx(100f)) {
            itemView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            hapticFired = true;
        }

        int itemHeight = itemView.getMeasuredHeight();
        // Half the item height is used as the vertical center offset from the item's top.
        int iconMarginToItem = itemHeight / 2;
        int cIconMarginToItem;
        // The icon's horizontal center follows half the translation, so it stays centered in the
        // uncovered gap, capped at 65dp. For example, a translation of 80dp puts the center at
        // 40dp.
        if (itemView.getTranslationX() > ChatUtils.dpToPx(130f)) {
            cIconMarginToItem = ChatUtils.dpToPx(130f) / 2;

        } else {
            cIconMarginToItem = (int) (itemView.getTranslationX() / 2);
        }
        int cIconTop = itemView.getTop() + iconMarginToItem;

        circleBackground.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        circleBackground.setBounds(
                (int) (cIconMarginToItem - ChatUtils.dpToPx(18f) * scale),
                (int) (cIconTop - ChatUtils.dpToPx(18f) * scale),
                (int) (cIconMarginToItem + ChatUtils.dpToPx(18f) * scale),
                (int) (cIconTop + ChatUtils.dpToPx(18f) * scale));
        circleBackground.draw(canvas);

        replyIcon.setBounds((int) (cIconMarginToItem - ChatUtils.dpToPx(12f) * scale),
                (int) (cIconTop - ChatUtils.dpToPx(11f) * scale),
                (int) (cIconMarginToItem + ChatUtils.dpToPx(12f) * scale),
                (int) (cIconTop + ChatUtils.dpToPx(10f) * scale));
        replyIcon.draw(canvas);

        circleBackground.setAlpha(255);
        replyIcon.setAlpha(255);
    }

    /**
     * Receives the adapter position of an item released after being pulled at least 100dp.
     */
    interface OnReplyListener {
        void onReply(int pos);
    }
}
