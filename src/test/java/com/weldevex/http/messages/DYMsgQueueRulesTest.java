/*
 * Exercises the message queue's ordering and batching rules. An init message added after others
 * moves to the head, so isInitFirst turns true. getFromQueue(n) removes up to n messages from the
 * front, and the no-argument getFromQueue returns null once the queue is empty.
 */
package com.weldevex.http.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYMsgQueueRulesTest {

    @Test
    public void aRequeuedInitGoesAheadAndBatchesStopAtTheAmountOrWhenDry() {
        DYMsgQueue queue = new DYMsgQueue();
        DYHttpBaseMsg e1 = new DYTrackCustomEventMsg("e1", null, null);
        DYHttpBaseMsg e2 = new DYTrackCustomEventMsg("e2", null, null);
        DYHttpBaseMsg init = new DYInitEventMsg(null);
        assertFalse(queue.isInitFirst());
        queue.addToQueue(e1);
        queue.addToQueue(e2);
        assertFalse(queue.isInitFirst());
        queue.addToQueue(init);
        assertTrue(queue.isInitFirst());

        // Asking for zero removes nothing, so the size stays 3.
        assertEquals(0, queue.getFromQueue(0).size());
        assertEquals(3, queue.size());
        // Copied into a new list before the queue is used again.
        ArrayList<DYHttpBaseMsg> batch = new ArrayList<>(queue.getFromQueue(2));
        assertEquals(2, batch.size());
        // The init was added last but comes out first, ahead of e1.
        assertEquals(init, batch.get(0));
        assertEquals(e1, batch.get(1));
        // Asking for 5 when one is left returns just that one and empties the queue.
        assertEquals(e2, queue.getFromQueue(5).getFirst());
        assertEquals(0, queue.size());
        assertNull(queue.getFromQueue());
    }
}
