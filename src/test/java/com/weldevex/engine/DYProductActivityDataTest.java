/*
 * Checks getProductActivityData from the request through to the answer. An empty sku list must
 * answer the listener with null and send nothing. Two skus, a 7-day timeframe and the "views"
 * interaction must produce a request carrying the interactions and the section for the secret. The
 * answer must hold one row per sku, with product data and only the requested interaction in its
 * activity.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;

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
public class DYProductActivityDataTest {

    @Test
    public void scriptBuildsTheRequestAndTheListenerGetsTheAnswer() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-activity"));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // LinkedBlockingQueue throws on null elements, so a null answer is queued as the string
        // "null".
        DYProductActivityDataListener listener = data -> results.add(data == null ? "null" : data);

        DYApi.getInstance().getProductActivityData(new JSONArray(), null, null, false, listener);
        assertEquals("null", results.poll(30, TimeUnit.SECONDS));
        // No request is kept, so the empty list was answered without calling the backend.
        assertTrue(backend().getKept("/productActivityData", userId()).isEmpty());

        DYApi.getInstance().getProductActivityData(new JSONArray().put("1001").put("1002"), new JSONArray().put(7),
                "views", true, listener);
        JSONObject answer = (JSONObject) results.poll(30, TimeUnit.SECONDS);
        JSONObject sent = backend().getKept("/productActivityData", userId()).get(0);
        assertEquals("views", sent.getString("interactions"));
        // sectionOf maps the secret to the section id the backend serves it under.
        assertEquals(StandInBackend.sectionOf("secret-activity"), sent.getString("sectionId"));
        JSONArray rows = answer.getJSONArray("data");
        assertEquals(2, rows.length());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("1001", first.getString("sku"));
        assertEquals("Trail Runner Shoe", first.getJSONObject("productData").getString("name"));
        // The first activity entry matches the single timeframe 7 that was requested. It has views
        // and no purchases because only "views" was asked for.
        JSONObject week = first.getJSONArray("activity").getJSONObject(0);
        assertEquals(7, week.getInt("timeframe"));
        assertTrue(week.has("views"));
        assertFalse(week.has("purchases"));
    }
}
