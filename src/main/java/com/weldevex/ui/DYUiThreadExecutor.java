/*
 * Wraps the main looper in a new Handler on each call. Tasks run on the UI thread in the order
 * posted; delayed ones run after at least the given milliseconds.
 */
package com.weldevex.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) looper.
 */
public class DYUiThreadExecutor {

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void postDelayed(Runnable task, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
