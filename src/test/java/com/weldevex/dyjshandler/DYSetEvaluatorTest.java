/*
 * Drives setEvaluator end to end through DYApi, using the DYTestSupport helpers. After a fresh
 * start without the gold tier audience, it sets a saved "tier" evaluator with a handler and an
 * unsaved "coupon" evaluator with none. It expects the handler to receive the id, the params and
 * the save flag, and the audience to follow. A second initialize plays the next start: only the
 * saved evaluator must remain in the state, and the audience must still hold.
 */
package com.weldevex.dyjshandler;

import static com.weldevex.DYTestSupport.inAudience;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSetEvaluatorTest {

    @Test
    public void scriptSeesTheEvaluatorAndASavedOneIsThereAtTheNextStart() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-evaluator"));
        assertFalse(inAudience("aud_gold_tier"));
        // The handler runs on another thread, so its arguments go through a queue. If nothing
        // arrives within 30 seconds, poll returns null, and the next assertion reports that.
        BlockingQueue<Object[]> handled = new LinkedBlockingQueue<>();

        DYApi.getInstance().setEvaluator("tier", new JSONArray().put("gold"), true,
                (id, params, save) -> handled.add(new Object[]{id, params, save}));
        // A null handler must be accepted. Because save is false, this evaluator must not be among
        // the kept evaluators after the restart.
        DYApi.getInstance().setEvaluator("coupon", new JSONArray().put("spring"), false, null);
        Object[] result = handled.poll(30, TimeUnit.SECONDS);
        assertNotNull("the handler was not called", result);
        assertEquals("tier", result[0]);
        assertEquals("[\"gold\"]", result[1].toString());
        assertEquals(true, result[2]);
        waitFor("the gold tier audience", () -> inAudience("aud_gold_tier"));

        // Only checked for non-null: the point is that the evaluators and the audience kept from
        // the first start are back.
        assertNotNull(initialize("secret-evaluator"));
        JSONObject kept = DYStateHandler.getState().getEvaluators();
        assertEquals("[\"gold\"]", kept.getJSONArray("tier").toString());
        assertFalse(kept.has("coupon"));
        assertTrue(inAudience("aud_gold_tier"));
    }
}
