/*
 * Checks that recommendation click and real-impression tracking reach the backend only for a
 * widget whose recommendations the SDK has received, and that each SKU carries its position in the
 * returned slots. The test initializes, shows that a click is refused before any recommendations
 * arrive, fetches slots through a callback into a queue, then tracks one click and one impression.
 * It reads the events back from the bodies the backend kept for the user, and re-collects them
 * until exactly two are found.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYTrackRcomEventsTest {

    @Test
    public void clickAndImpressionReachTheBackendWithTheirSlotsAndPositions() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-rcom-events"));
        DYApi api = DYApi.getInstance();
        // Before getRecommendations has answered for home_recs, the API returns false for a click
        // on that widget.
        assertFalse(api.trackRcomClick("home_recs", "1001"));

        // The callback runs on another thread, so a blocking queue hands the slots to the test
        // thread; poll gives null after 30 s, which would then fail at slots.getJSONObject.
        BlockingQueue<JSONArray> results = new LinkedBlockingQueue<>();
        api.getRecommendations("home_recs", new JSONObject().put("type", "HOMEPAGE"), null, false,
                (slots, widgetId) -> results.add(slots), -1, -1, null);
        JSONArray slots = results.poll(30, TimeUnit.SECONDS);
        String[] skus = new String[4];
        // At least four slots are needed, and the positions asserted later are these array
        // indexes.
        for (int i = 0; i < 4; i++) {
            skus[i] = slots.getJSONObject(i).getString("sku");
        }
        // The widget may be stored just after the callback fires, so the click is retried until
        // the API accepts it.
        waitFor("the widget kept", () -> api.trackRcomClick("home_recs", skus[2]));
        // Order is kept as given: skus[3] then skus[0] should come back as positions 3 then 0.
        assertTrue(api.trackRcomRealImpression("home_recs", new String[]{skus[3], skus[0]}));
        assertFalse(api.trackRcomRealImpression("no_such_widget", skus));

        List<JSONObject> events = new ArrayList<>();
        waitFor("both rcom events", () -> {
            // Cleared on each attempt because waitFor re-runs the whole scan over every kept body.
            events.clear();
            for (JSONObject body : backend().getKept("/services/rcomEvent", userId())) {
                JSONArray sent = body.optJSONArray("events");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject widget = sent.optJSONObject(i).optJSONObject("data").optJSONObject("widgets").optJSONObject("home_recs");
                    assertEquals("home_recs", widget.optJSONObject("expData").optString("wId"));
                    // Only the first event of each widget entry is taken, since each tracked call
                    // is expected to produce its own entry.
                    events.add(widget.optJSONArray("events").optJSONObject(0));
                }
            }
            return events.size() == 2;
        });
        // The click was tracked first, so it is index 0; skus[2] was slot 2, so its pos must be 2.
        assertEquals("PCLICK", events.get(0).getString("type"));
        JSONArray clicked = events.get(0).getJSONArray("slotsData");
        assertEquals(1, clicked.length());
        assertEquals(skus[2], clicked.getJSONObject(0).getString("sku"));
        assertEquals(2, clicked.getJSONObject(0).getInt("pos"));
        assertEquals("PRIMP", events.get(1).getString("type"));
        JSONArray seen = events.get(1).getJSONArray("slotsData");
        assertEquals(3, seen.getJSONObject(0).getInt("pos"));
        assertEquals(0, seen.getJSONObject(1).getInt("pos"));
    }
}
