// Stand-in for the record_view library (devlomi): a floating button that records while held and sends when tapped.
package com.devlomi.record_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class RecordButton extends FloatingActionButton implements View.OnTouchListener, View.OnClickListener {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private Drawable iconToRecord;
    private Drawable iconRecording;
    private Drawable iconToSend;
    private OnRecordClickListener clickListener;
    private boolean cancelled;

    /**
     * Only this code constructor exists, so the button cannot be inflated from layout XML with the
     * library's attributes, unlike the library's RecordButton.
     */
    public RecordButton(Context context) {
        super(context);
        setOnTouchListener(this);
        setOnClickListener(this);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setIconToRecord(Drawable drawable) {
        iconToRecord = drawable;
        showIcon();
    }

    public void setIconRecording(Drawable drawable) {
        iconRecording = drawable;
    }

    public void setIconToSend(Drawable drawable) {
        iconToSend = drawable;
        showIcon();
    }

    /** true: a hold records; false: a tap goes to the OnRecordClickListener (send mode). */
    public void setListenForRecord(boolean listen) {
        listenForRecord = listen;
        showIcon();
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        clickListener = listener;
    }

    private void showIcon() {
        Drawable d = listenForRecord ? iconToRecord : iconToSend;
        if (d != null) {
            setImageDrawable(d);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!listenForRecord || recordView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                if (iconRecording != null) {
                    setImageDrawable(iconRecording);
                }
                animate().scaleX(1.5f).scaleY(1.5f).setDuration(150).start();
                recordView.onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!cancelled && recordView.onActionMove(event)) {
                    cancelled = true;
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!cancelled) {
                    recordView.onActionUp();
                }
                release();
                break;
            default:
                break;
        }
        return true;
    }

    private void release() {
        animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        showIcon();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
