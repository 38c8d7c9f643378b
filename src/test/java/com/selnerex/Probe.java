/*
 * Gives tests in other packages a way to read package-private fields of GLMapImageGroup, and a
 * loop that waits for background work to land.
 */
package com.selnerex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * What tests outside com.selnerex look at: whether the engine holds a group, and what it reads
 * through the group's callback.
 */
public final class Probe {
    public static boolean onMap(GLMapImageGroup group) {
        // Non-zero data means the engine holds the group; 0 means it holds nothing for it.
        return group.data != 0;
    }

    public static GLMapImageGroupCallback callback(GLMapImageGroup group) {
        return group.callback;
    }

    /**
     * Work from the render thread, downloads and the app's sync thread lands on the main looper,
     * which Robolectric runs paused: idle it until the condition holds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds. Each pass idles the looper, then tests the condition, then sleeps 5
        // ms so other threads can post more work before the next idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }
}
