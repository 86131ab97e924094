/*
 * Runs a single TimerTask either at a fixed rate or once after a delay, and each start replaces
 * any earlier Timer. Every method locks the instance, so start and cancel calls made from
 * different threads do not interleave.
 */
package com.weldevex.dyutils.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A named java.util.Timer running one TimerTask. A TimerTask can be scheduled only once, so a
 * restart needs a new task through setTimerTask first.
 */
public class DYTimer {

    private final String mName;
    private TimerTask mTask;
    private Timer mTimer;
    /**
     * Set only by startFixRateTimer. It stays 0 until then and keeps its last value after a
     * one-time start or a cancel.
     */
    private int mIntervalSec;

    public DYTimer(String name, TimerTask task) {
        mName = name;
        mTask = task;
    }

    /**
     * Runs the task every intervalSec seconds, the first time one interval from now. A running
     * schedule is cancelled first.
     */
    public synchronized void startFixRateTimer(int intervalSec) {
        cancelTimer();
        mIntervalSec = intervalSec;
        // true makes the timer thread a daemon, so it does not keep the process alive. The thread
        // carries the timer's name.
        mTimer = new Timer(mName, true);
        // The seconds are multiplied by a long, so the milliseconds cannot overflow an int; 3
        // seconds become 3000 ms.
        mTimer.scheduleAtFixedRate(mTask, intervalSec * 1000L, intervalSec * 1000L);
    }

    public synchronized void startOneTimeWithDelay(int delaySec) {
        cancelTimer();
        mTimer = new Timer(mName, true);
        mTimer.schedule(mTask, delaySec * 1000L);
    }

    public synchronized int getTimerInterval() {
        return mIntervalSec;
    }

    public synchronized void setTimerTask(TimerTask task) {
        mTask = task;
    }

    public synchronized void cancelTimer() {
        if (mTimer != null) {
            // cancel lets a task that is already running finish and drops the rest. The cancelled
            // task cannot be scheduled again.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
