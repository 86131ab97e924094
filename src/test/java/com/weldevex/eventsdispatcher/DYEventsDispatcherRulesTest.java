/*
 * Checks that a dispatcher holds events until startWorking is called, then delivers each event to
 * every registered handler in registration order before moving on to the next event. Each handler
 * records "tag:eventType" in a shared queue. One handler throws on every event, and a second
 * registration under an existing name replaces the first one in its original slot.
 */
package com.weldevex.eventsdispatcher;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYEventsDispatcherRulesTest {

    /**
     * Shared by all handlers and blocking, so the test can wait for deliveries made on the
     * dispatcher's thread.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private DYAbstractEventsDispatcher handler(String name, String tag, boolean fails) {
        return new DYAbstractEventsDispatcher() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void onEvent(DYEventMsgHolder eventMsg) {
                heard.add(tag + ":" + eventMsg.getEventType());
                // The entry is recorded before the throw, so the failing handler still shows in
                // the order.
                if (fails) {
                    throw new IllegalStateException(tag);
                }
            }
        };
    }

    @Test
    public void pausedUntilStartedThenInOrderWithReplacedAndFailingHandlers() throws Exception {
        DYEventsDispatcher dispatcher = new DYEventsDispatcher();
        dispatcher.register(handler("a", "a1", false));
        dispatcher.register(handler("b", "b", true));
        dispatcher.register(handler("c", "c", false));
        // Same name as the first handler: a2 should take a1's place at the front, and a1 should
        // hear nothing.
        dispatcher.register(handler("a", "a2", false));
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, null));
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, null));
        // Nothing heard in 300 ms shows that events stay queued before startWorking.
        assertEquals(null, heard.poll(300, TimeUnit.MILLISECONDS));

        dispatcher.startWorking();
        StringBuilder order = new StringBuilder();
        // Six entries, from two events times three handlers; a 5 s timeout appends "null" and
        // fails the comparison.
        for (int i = 0; i < 6; i++) {
            order.append(heard.poll(5, TimeUnit.SECONDS)).append(' ');
        }
        assertEquals("a2:DY_INIT_CALLED b:DY_INIT_CALLED c:DY_INIT_CALLED "
                + "a2:DY_STATE_CHANGED b:DY_STATE_CHANGED c:DY_STATE_CHANGED ", order.toString());
    }
}
