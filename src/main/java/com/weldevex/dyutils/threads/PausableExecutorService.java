/*
 * Wraps a fixed thread pool with a gate. While paused, scheduled tasks wait in a local queue, and
 * resume sends them to the pool in arrival order before any later task. schedule and resume share
 * one lock, so a task scheduled during resume cannot overtake the held ones.
 */
package com.weldevex.dyutils.threads;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds scheduled tasks while paused and hands them to the pool, in order, on resume. With one
 * thread the tasks run one at a time in the order scheduled.
 */
public class PausableExecutorService {

    private final ExecutorService mExecutor;
    private final ArrayDeque<Runnable> mHeld = new ArrayDeque<>();
    private boolean mPaused;

    public PausableExecutorService(int threads, ThreadFactory threadFactory, boolean startPaused) {
        mExecutor = Executors.newFixedThreadPool(threads, threadFactory);
        mPaused = startPaused;
    }

    public synchronized void schedule(Runnable task) {
        if (mPaused) {
            // Held tasks are neither run nor dropped until resume is called.
            mHeld.add(task);
        } else {
            mExecutor.execute(task);
        }
    }

    public synchronized void resume() {
        mPaused = false;
        while (!mHeld.isEmpty()) {
            mExecutor.execute(mHeld.poll());
        }
    }
}
