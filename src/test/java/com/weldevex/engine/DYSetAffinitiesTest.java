/*
 * Checks that affinities set through DYApi are sent with the next recommendation request. A
 * HOMEPAGE request for home_recs is made with null filters and -1 for both numbers. Its first kept
 * request must carry the same affinities object.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSetAffinitiesTest {

    @Test
    public void theNextRecommendationRequestCarriesTheAffinities() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-affinities"));
        JSONObject affinities = new JSONObject().put("brand", new JSONObject().put("Stride", 0.8));
        // Brand Stride with a weight of 0.8. The sent object must match it exactly as text, so
        // nested keys and the number must come back unchanged.
        assertTrue(DYApi.getInstance().setAffinities(affinities));

        BlockingQueue<JSONArray> results = new LinkedBlockingQueue<>();
        // The slots are only awaited so that the request has been made before the kept bodies are
        // read.
        DYApi.getInstance().getRecommendations("home_recs", new JSONObject().put("type", "HOMEPAGE"), null, true,
                (slots, widgetId) -> results.add(slots), -1, -1, null);
        assertNotNull(results.poll(30, TimeUnit.SECONDS));
        JSONObject sent = backend().getKept("/services/recommend", userId()).get(0).getJSONArray("data").getJSONObject(0);
        assertEquals(affinities.toString(), sent.getJSONObject("affinities").toString());
    }
}
