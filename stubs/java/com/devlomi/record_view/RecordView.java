// Stand-in for the record_view library (devlomi): the recording strip (mic, running time, "slide to cancel") driven by RecordButton.
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class RecordView extends RelativeLayout {

    private final LinearLayout timeLayout;
    private final ImageView smallMic;
    private final TextView counter;
    private final TextView slideText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRecordListener recordListener;
    private OnBasketAnimationEnd basketListener;
    private float cancelBounds = 8;
    private boolean lessThanSecondAllowed;
    private int startSound;
    private int finishSound;
    private int errorSound;
    private long startTime;
    private float downX;
    private boolean recording;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long s = (SystemClock.elapsedRealtime() - startTime) / 1000;
            counter.setText(String.format(Locale.US, "%d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Only a code constructor exists and the children are built here in code, so the library's
     * layout XML attributes are not available.
     */
    public RecordView(Context context) {
        super(context);
        int pad = dp(8);

        timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);
        timeLayout.setPadding(pad, pad, pad, pad);
        timeLayout.setId(View.generateViewId());
        smallMic = new ImageView(context);
        smallMic.setImageResource(android.R.drawable.ic_btn_speak_now);
        smallMic.setColorFilter(Color.RED);
        timeLayout.addView(smallMic, new LinearLayout.LayoutParams(dp(24), dp(24)));
        counter = new TextView(context);
        counter.setText("0:00");
        counter.setPadding(pad, 0, pad, 0);
        timeLayout.addView(counter);
        LayoutParams timeLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLp.addRule(ALIGN_PARENT_START);
        timeLp.addRule(CENTER_VERTICAL);
        addView(timeLayout, timeLp);

        slideText = new TextView(context);
        slideText.setText("< Slide to cancel");
        LayoutParams slideLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slideLp.addRule(ALIGN_PARENT_END);
        slideLp.addRule(CENTER_VERTICAL);
        slideLp.setMarginEnd(dp(45));
        addView(slideText, slideLp);

        showStrip(false);
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void showStrip(boolean show) {
        int v = show ? VISIBLE : GONE;
        timeLayout.setVisibility(v);
        slideText.setVisibility(v);
        smallMic.setAlpha(1f);
        slideText.setTranslationX(0);
    }

    private void play(int sound) {
        if (sound == 0) {
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(getContext(), sound);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (RuntimeException ignored) {
            // sound is decoration only
        }
    }

    public void setSlideToCancelText(String text) {
        slideText.setText(text);
    }

    /** Right margin of the "slide to cancel" text, in pixels. */
    public void setSlideMarginRight(int margin) {
        LayoutParams lp = (LayoutParams) slideText.getLayoutParams();
        lp.setMarginEnd(margin);
        slideText.setLayoutParams(lp);
    }

    /** How close (dp) the sliding text may come to the mic before the recording is cancelled. */
    public void setCancelBounds(float bounds) {
        cancelBounds = bounds;
    }

    public void setTimeBackgroundColor(int color) {
        timeLayout.setBackgroundColor(color);
    }

    public void setSmallMicColor(int color) {
        smallMic.setColorFilter(color);
    }

    public void setLessThanSecondAllowed(boolean allowed) {
        lessThanSecondAllowed = allowed;
    }

    public void setCustomSounds(int startSound, int finishSound, int errorSound) {
        this.startSound = startSound;
        this.finishSound = finishSound;
        this.errorSound = errorSound;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd listener) {
        basketListener = listener;
    }

    void onActionDown(MotionEvent event) {
        recording = true;
        downX = event.getRawX();
        startTime = SystemClock.elapsedRealtime();
        counter.setText("0:00");
        showStrip(true);
        play(startSound);
        handler.postDelayed(tick, 1000);
        if (recordListener != null) {
            recordListener.onStart();
        }
    }

    /** Returns true when the slide cancelled the recording. */
    boolean onActionMove(MotionEvent event) {
        if (!recording) {
            return false;
        }
        float dx = Math.min(0, event.getRawX() - downX);
        slideText.setTranslationX(dx);
        if (slideText.getX() <= timeLayout.getRight() + dp(cancelBounds)) {
            cancel();
            return true;
        }
        return false;
    }

    void onActionUp() {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(tick);
        long time = SystemClock.elapsedRealtime() - startTime;
        showStrip(false);
        if (time < 1000 && !lessThanSecondAllowed) {
            play(errorSound);
            if (recordListener != null) {
                recordListener.onLessThanSecond();
            }
        } else {
            play(finishSound);
            if (recordListener != null) {
                recordListener.onFinish(time);
            }
        }
    }

    private void cancel() {
        recording = false;
        handler.removeCallbacks(tick);
        slideText.setVisibility(GONE);
        play(errorSound);
        if (recordListener != null) {
            recordListener.onCancel();
        }
        // The mic only fades out over 300 ms before the basket listener runs, unlike the library,
        // which animates the mic dropping into a basket.
        smallMic.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            showStrip(false);
            if (basketListener != null) {
                basketListener.onAnimationEnd();
            }
        }).start();
    }
}
