/*
 * Checks trackSmartObject. An interaction on a known object goes into the logVariation batch under
 * that object's experiment id. An unknown id sends nothing.
 */
package com.weldevex.smartobject;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.keptEvents;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYTrackSmartObjectTest {

    @Test
    public void interactionReachesTheSmartEventsBatchUnknownIdSendsNothing() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-track-smart-object"));
        DYApi api = DYApi.getInstance();
        api.getSmartObjectData("home_banner");

        // The unknown id is tracked before the known one. The absence check below therefore runs
        // only after the later interaction was kept.
        api.trackSmartObject("no_such_object", "share");
        api.trackSmartObject("home_banner", "addToCart");
        waitFor("the interaction", () -> keptEvents("/services/logVariation").stream().anyMatch(e -> "addToCart".equals(e.optString("type"))));
        assertTrue(keptEvents("/services/logVariation").stream().noneMatch(e -> "share".equals(e.optString("type"))));
        // Every kept addToCart event must carry experiment 1001. forEach asserts each one, and
        // passes trivially on none, which the wait above rules out.
        keptEvents("/services/logVariation").stream().filter(e -> "addToCart".equals(e.optString("type")))
                .forEach(e -> assertEquals("1001", e.optString("exp")));
    }
}
