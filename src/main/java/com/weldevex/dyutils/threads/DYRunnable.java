/*
 * Base for SDK tasks whose exceptions must never escape to the thread that runs them. Subclasses
 * put their work in onRun, and callers invoke run.
 */
package com.weldevex.dyutils.threads;

import com.weldevex.dylogger.DYLogger;

/**
 * A named task: whatever onRun throws is logged with the name and goes no further.
 */
public abstract class DYRunnable implements Runnable {

    private final String mName;

    public DYRunnable(String name) {
        mName = name;
    }

    public abstract void onRun();

    @Override
    public void run() {
        // Catching Throwable rather than Exception also swallows Errors, which are logged the same
        // way.
        try {
            onRun();
        } catch (Throwable t) {
            DYLogger.e(t, "Task ", mName, " failed: ", t.getMessage());
        }
    }
}
