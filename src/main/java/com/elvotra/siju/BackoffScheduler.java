/*
 * Runs a Runnable on a Handler's thread after a delay that grows when requests arrive in quick
 * succession, and merges requests made while a run is already waiting. Each schedule() call first
 * recomputes the delay. Then, only if nothing is pending, it puts a DelayedTask on the Timer; by
 * default this is one static Timer shared by every instance. When the timer fires, the task posts
 * to the Handler, which clears the pending marker and runs the Runnable unless cancel() was
 * called.
 */
package com.elvotra.siju;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class BackoffScheduler {
    private final Runnable task;
    private final int minDelay;
    private final int maxDelay;
    private final TimeSource clock;
    private final Timer timer;
    private final Handler handler;

    private long lastRunTime;
    private DelayedTask pendingTask;
    private int currentDelay;
    private static Timer sharedTimer = new Timer();

    public BackoffScheduler(String name, Runnable task, Handler handler,
                            int minDelayMs, int maxDelayMs) {

        this(name, task, handler, minDelayMs, maxDelayMs,
                TimeSource.instance, sharedTimer);
    }

    private BackoffScheduler(String name, Runnable task, Handler handler,
                             int minDelay, int maxDelay, TimeSource clock, Timer timer) {
        if (maxDelay < minDelay)
            throw new IllegalArgumentException();

        this.task = task;
        this.clock = clock;
        this.timer = timer;
        this.handler = handler;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.currentDelay = this.minDelay;
    }

    private boolean isPending() {
        return pendingTask != null;
    }

    /**
     * Example with minDelay 100 and maxDelay 1000: the first call finds lastRunTime at 0 and uses
     * 100. Calls each under 500 ms after the previous one give 200, 400, 800, then 1000, and a
     * longer gap resets the delay to 100.
     */
    private void updateDelay() {
        long now = clock.now();
        boolean recent = now - lastRunTime <= 500;
        if (recent) {
            currentDelay *= 2;
            if (currentDelay >= maxDelay) {
                currentDelay = maxDelay;
            }
        } else {
            currentDelay = minDelay;
        }
        lastRunTime = now;
    }

    /**
     * Schedule the task to run after the current delay
     */
    public void schedule() {
        updateDelay();
        if (!isPending()) {
            pendingTask = new DelayedTask();
            timer.schedule(pendingTask, currentDelay);
        }
    }

    private class DelayedTask extends TimerTask {
        private boolean cancelled;

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            handler.post(new PostedRunnable());
        }

        private class PostedRunnable implements Runnable {
            @Override
            public void run() {
                pendingTask = null;
                if (!cancelled)
                    task.run();
            }
        }
    }
}
