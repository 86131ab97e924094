/*
 * Checks a recommendation request for a widget the script knows, and one for a widget it does not
 * know. For the known widget, the listener must get between one and pageSize slots. Every slot
 * must be in the Running category, must not be the excluded brand, and must not be the context
 * sku. The request kept by the backend must carry the filter, the rules and the page size. For an
 * unknown widget, the listener gets null slots with the widget id, and no second request is sent.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYGetRecommendationsTest {

    @Test
    public void widgetFromScriptIsAskedForAndItsSlotsReachTheListener() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-rcom"));
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        DYRecommendationListenerItf listener = (slots, widgetId) -> results.add(new Object[]{slots, widgetId});
        // An EXCLUDE filter on brand Stride. The request must carry it as type "exclude".
        ArrayList<DYRcomFilter> filters = new ArrayList<>(Collections.singletonList(
                new DYRcomFilter(DYRcomFilter.DYRcomFilterType.EXCLUDE, "brand", "Stride")));
        // A realtime rule that every price containing "." satisfies, so it does not narrow the
        // results by itself.
        JSONArray realtime = new JSONArray().put(new JSONObject().put("field", "price").put("op", "contains").put("value", "."));
        // The product context is sku 1001, which no slot may return.
        JSONObject ctx = new JSONObject().put("type", "PRODUCT").put("data", new JSONArray().put("1001"));

        // Passes 0 and 2 before the realtime rules. The request is expected to carry fId 1, two
        // rules from one realtime rule, and pageSize 2. So not every sent value is a straight copy
        // of an argument.
        DYApi.getInstance().getRecommendations("running_gear", ctx, filters, false, listener, 0, 2, realtime);
        // A timeout gives null here, and that surfaces as a NullPointerException on got[0].
        Object[] got = results.poll(30, TimeUnit.SECONDS);
        JSONArray slots = (JSONArray) got[0];
        assertEquals("running_gear", got[1]);
        assertTrue(slots.length() > 0 && slots.length() <= 2);
        for (int i = 0; i < slots.length(); i++) {
            JSONObject item = slots.getJSONObject(i).getJSONObject("item");
            assertTrue(item.getJSONArray("categories").toString().contains("Running"));
            assertTrue(!"Stride".equals(item.getString("brand")) && !"1001".equals(item.getString("sku")));
        }
        JSONObject sent = backend().getKept("/services/recommend", userId()).get(0).getJSONArray("data").getJSONObject(0);
        assertEquals(1, sent.getInt("fId"));
        assertEquals(2, sent.getJSONArray("rules").length());
        assertEquals("exclude", sent.getJSONArray("filtering").getJSONObject(0).getString("type"));
        assertEquals(2, sent.getInt("pageSize"));

        // Passes null filters, -1 for both numbers and null rules. The kept request count staying
        // at 1 shows that nothing went to the backend for this widget.
        DYApi.getInstance().getRecommendations("no_such_widget", ctx, null, false, listener, -1, -1, null);
        got = results.poll(30, TimeUnit.SECONDS);
        assertNull(got[0]);
        assertEquals("no_such_widget", got[1]);
        assertEquals(1, backend().getKept("/services/recommend", userId()).size());
    }
}
