/*
 * Measures when the message processor sends events by reading the request bodies the backend kept.
 * The timer's phase comes from when the settings request was sent. The test sleeps just past the
 * next tick and then checks two things: three events go out at once as a full batch, and at a
 * later tick an event older than the tolerance is dropped while a fresh one is sent. The init
 * request must be sent before the first tick.
 */
package com.weldevex.http.messages;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.keptEvents;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.settings.DYSettingsHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The message timer ticks every 10 s (the default interval); the stand-in's settings make the queue 3 long and
 * drop messages older than 6 s. The settings request itself waits in the queue for the first tick, which gives
 * the tick times.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYMsgQueueTest {

    @Test
    public void initFirstThenFullBatchesAtOnceTimerSendsTheRestStaleDropped() throws Exception {
        // Set before initialize so that the first settings answer already carries them.
        backend().putSetting("maxQueueSize", 3);
        backend().putSetting("messageDelayTolerance", 6);
        initialize("secret-queue");
        waitFor("the settings", () -> DYSettingsHandler.getSettings().getMaxQueueSize() == 3);
        long tick = sentAt(backend().getKept("/services/settings", userId()).get(0));
        // Init is sent ahead of the settings request, before the first tick.
        assertTrue(sentAt(backend().getKept("/services/customer/init", userId()).get(0)) < tick);
        DYApi api = DYApi.getInstance();

        // Half a second past a tick, the three events are tracked long before the next tick, so
        // only a full queue can send them.
        tick = sleepPastNextTick(tick);
        for (String name : new String[]{"full-1", "full-2", "full-3"}) {
            api.trackEvent(name, null);
        }
        waitFor("the full batch", () -> names().contains("full-3"));
        // The first kept events body holds all three, which shows they went out together.
        assertEquals(3, backend().getKept("/services/events", userId()).get(0).getJSONArray("events").length());

        api.trackEvent("stale", null);
        // Sleeps until tick + 6 s, so at tick + 10 s "stale" is about 9.5 s old, over the 6 s
        // tolerance, while "fresh" is about 4 s old; Thread.sleep throws if the full batch took
        // longer than this to arrive.
        Thread.sleep(tick + 6_000 - System.currentTimeMillis());
        api.trackEvent("fresh", null);
        waitFor("the timer's batch", () -> names().contains("fresh"));
        // "stale" is missing from everything kept, and "fresh" follows the full batch.
        assertEquals("[full-1, full-2, full-3, fresh]", names().toString());
    }

    /** When the processor built the body: its creation time plus the age it reported. */
    private static long sentAt(JSONObject body) {
        // Example: timestamp 1000 and createdBefore 250 give 1250.
        return Long.parseLong(body.optString("timestamp")) + Long.parseLong(body.optString("createdBefore"));
    }

    /** Sleeps to half a second past the next 10 s tick and returns that tick. */
    private static long sleepPastNextTick(long tick) throws InterruptedException {
        // Steps forward in 10 s increments until the tick is in the future; for example, tick
        // 20_000 at time 47_000 becomes 50_000.
        while (tick < System.currentTimeMillis()) {
            tick += 10_000;
        }
        Thread.sleep(tick + 500 - System.currentTimeMillis());
        return tick;
    }

    private static List<String> names() {
        List<String> res = new ArrayList<>();
        // Collects the event names from every kept events body, in the order they were kept.
        for (JSONObject event : keptEvents("/services/events")) {
            res.add(event.optString("eventName"));
        }
        return res;
    }
}
