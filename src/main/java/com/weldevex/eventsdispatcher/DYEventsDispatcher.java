/*
 * A single-consumer event queue. Producers call onEvent from any thread, and one daemon worker,
 * started in the constructor, drains the queue in FIFO order. mEvents guards the queue and the
 * pause flag, and mHandlers guards the registry. The worker never holds both locks at once, so
 * handlers can register or post events while they are being called.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYThreadFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Queues events and hands each one, on a single worker thread, to every registered handler in
 * registration order. It starts paused: events queue up until startWorking is called.
 */
public class DYEventsDispatcher {

    private final ArrayList<DYAbstractEventsDispatcher> mHandlers = new ArrayList<>();
    private final ArrayDeque<DYEventMsgHolder> mEvents = new ArrayDeque<>();
    /**
     * Guarded by mEvents. While it is true the worker keeps waiting, even when events are queued.
     */
    private boolean mPaused = true;

    public DYEventsDispatcher() {
        // The factory's counter starts at 0, so the thread is named "DYEventsDispatcher-0".
        Thread worker = new DYThreadFactory("DYEventsDispatcher").newThread(new Runnable() {
            @Override
            public void run() {
                deliverEvents();
            }
        });
        // Daemon, so the waiting worker does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A handler with the name of one already registered takes its place in the order.
     */
    public void register(DYAbstractEventsDispatcher handler) {
        // The back reference is set before the handler enters the list, so it is in place before
        // the handler's first onEvent.
        handler.mEventsDispatcher = this;
        synchronized (mHandlers) {
            for (int i = 0; i < mHandlers.size(); i++) {
                // Matching is by getName, so two handlers with the same name can never both be
                // registered; the new one takes the old one's index.
                if (mHandlers.get(i).getName().equals(handler.getName())) {
                    mHandlers.set(i, handler);
                    return;
                }
            }
            mHandlers.add(handler);
        }
    }

    public void onEvent(DYEventMsgHolder eventMsg) {
        synchronized (mEvents) {
            mEvents.add(eventMsg);
            // Wakes the worker; when paused, it checks the flag and goes back to waiting.
            mEvents.notifyAll();
        }
    }

    public void startWorking() {
        synchronized (mEvents) {
            mPaused = false;
            mEvents.notifyAll();
        }
    }

    /**
     * An event already being delivered still reaches the remaining handlers.
     */
    public void pauseAndClear() {
        synchronized (mEvents) {
            mPaused = true;
            mEvents.clear();
        }
    }

    private void deliverEvents() {
        while (true) {
            DYEventMsgHolder eventMsg;
            synchronized (mEvents) {
                // A loop rather than an if, because a wakeup may be spurious or may find the
                // dispatcher paused or the queue already empty.
                while (mPaused || mEvents.isEmpty()) {
                    try {
                        mEvents.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good, and nothing here starts another
                        // one.
                        return;
                    }
                }
                eventMsg = mEvents.poll();
            }
            ArrayList<DYAbstractEventsDispatcher> handlers;
            synchronized (mHandlers) {
                // A snapshot is delivered, so a handler registered during delivery first sees the
                // next event, and the registry lock is not held while handlers run.
                handlers = new ArrayList<>(mHandlers);
            }
            for (DYAbstractEventsDispatcher handler : handlers) {
                // One failing handler must not keep the event from the others.
                try {
                    handler.onEvent(eventMsg);
                } catch (Throwable t) {
                    DYLogger.e(t, "Handler ", handler.getName(), " failed on ", eventMsg.getEventType(), ", err=", t.getMessage());
                }
            }
        }
    }
}
