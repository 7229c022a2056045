package ru.obrivik.web.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: idles the (paused) main looper, where android-async-http posts its callbacks, until a condition holds. */
public final class Wait {

    private Wait() {
    }

    /** Idles the main looper until done is true; AssertionError after 10 seconds. */
    public static void until(BooleanSupplier done) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted", e);
            }
        }
    }

    /**
     * Like until, but runs the main looper's tasks one at a time, so that done is seen right after the task that
     * made it true, before the tasks queued behind it (e.g. whether a screen closed before or on a reply).
     */
    public static void stepUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.yield();
            }
        }
    }
}
