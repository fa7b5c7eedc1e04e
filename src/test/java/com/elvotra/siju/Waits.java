/*
 * Polls a value on the test thread, idling the main looper before each try, and returns the first
 * non-null result; 6000 tries 10 ms apart give about 60 s before an AssertionError.
 */
package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waiting in the tests: runs the main looper until the value is there (at most 60 s). */
final class Waits {

    private Waits() {
    }

    static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // Any non-null value ends the wait, including Boolean.FALSE, so a caller waiting on a
            // condition must return null until it holds.
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
