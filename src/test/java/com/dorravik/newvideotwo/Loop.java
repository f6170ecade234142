/*
 * Each pass first runs every main-looper task that is due, then checks the condition, so the
 * condition sees what those tasks changed.
 */
package com.dorravik.newvideotwo;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Robolectric's paused main looper until a condition holds (background threads and AsyncTasks
 * post their results to it), bounded in time.
 */
public final class Loop {

    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition met on the last pass
                // still succeeds.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                // Sleeping gives background threads time to post more work.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
