/*
 * Polls an AtomicReference that a callback fills, idling the Robolectric main looper between
 * checks so posted work can run, and fails the test if no value arrives before the deadline.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Waits for an asynchronous answer, running the main looper meanwhile, for at most 20 s.
 */
public final class Await {

    public static <T> T value(AtomicReference<T> result) {
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            // Idling runs the work queued on the main looper; callbacks posted there only fire
            // during these calls, so without them the loop could only time out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer before the deadline", result.get());
        return result.get();
    }

    private Await() {
    }
}
