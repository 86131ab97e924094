/*
 * Base for components that receive dispatched events. The dispatcher calls onEvent for every event
 * on its one worker thread, so slow work belongs on getExecutor. That executor's single thread is
 * named after getName and runs tasks in the order they are submitted.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.dyutils.threads.DYThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A handler registered with DYEventsDispatcher. It gets every event on the dispatcher's thread and
 * runs its longer work on its own single thread.
 */
public abstract class DYAbstractEventsDispatcher {

    /**
     * Set by DYEventsDispatcher.register, so it is null until the handler is registered.
     */
    protected DYEventsDispatcher mEventsDispatcher;
    /**
     * Guarded by this instance's lock through getExecutor and shutDownNow.
     */
    private ExecutorService mExecutor;

    public abstract String getName();

    public abstract void onEvent(DYEventMsgHolder eventMsg);

    /**
     * Made on first use, and made again after shutDownNow, since singleton handlers are registered
     * again on a section switch.
     */
    public synchronized ExecutorService getExecutor() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            // getName is called here, so a subclass must already return its name on first use.
            mExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory(getName()));
        }
        return mExecutor;
    }

    /**
     * Drops the tasks still waiting and interrupts the running one.
     */
    public synchronized void shutDownNow() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            // Cleared so that the next getExecutor builds a fresh executor.
            mExecutor = null;
        }
    }
}
