/*
 * Throttles size-change dispatch for a WebView below Lollipop: a resize arriving within 200 ms of
 * the last dispatch is handed to a BackoffScheduler, whose callback later dispatches the latest
 * recorded size. On Lollipop and newer, every change passes straight through.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ResizeWebView extends WebView {

    private static final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private final BackoffScheduler resizeDebouncer = new BackoffScheduler(
            getClass().getName(), new Runnable() {
        @Override
        public void run() {
            onResizeDebounced();
        }
    }, ConnectionChecker.getDefault(), 200, 300);
    private boolean resizePending;
    /**
     * Starts at -1 so the first resize is never too soon and is dispatched at once.
     */
    private long lastResizeTime = -1;
    private int lastWidth;
    private int lastHeight;

    public ResizeWebView(Context context) {
        super(context);
    }

    public ResizeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marks the dispatch as debounced so that a following identical resize within 200 ms is
     * dropped in onSizeChanged.
     */
    private void onResizeDebounced() {
        resizePending = true;
        dispatchSizeChanged(getWidth(), getHeight());
    }

    private void dispatchSizeChanged(int oldw, int oldh) {
        // Reports the last recorded size as the new one, so a deferred dispatch uses the most
        // recent size seen.
        super.onSizeChanged(lastWidth, lastHeight, oldw, oldh);
        lastResizeTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isLollipop) {
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }
        boolean sameSize = w == lastWidth && h == lastHeight;
        lastWidth = w;
        lastHeight = h;
        boolean tooSoon = System.currentTimeMillis() - lastResizeTime < 200;
        if (resizePending) {
            resizePending = false;
            if (tooSoon && sameSize) {
                // The debounced callback has just dispatched the size.
                return;
            }
        }
        if (tooSoon) {
            resizeDebouncer.schedule();
        } else {
            dispatchSizeChanged(oldw, oldh);
        }
    }
}
