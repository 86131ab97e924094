/*
 * Checks that audiences start from the device's state and change with tracked events: a Purchase
 * event moves the user into aud_purchasers.
 */
package com.weldevex.dyjshandler;

import static com.weldevex.DYTestSupport.inAudience;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYGetUserAudiencesTest {

    @Test
    public void audiencesFollowTheDeviceAndTheEventsFired() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-audiences"));
        // Held from the start, before any event is tracked.
        assertTrue(inAudience("aud_app_users"));
        assertFalse(inAudience("aud_purchasers"));

        assertTrue(DYApi.getInstance().trackEvent("Purchase", new JSONObject().put("value", 30)));
        // The audience updates after the event is handled, so the test polls rather than checking
        // once.
        waitFor("the purchasers audience", () -> inAudience("aud_purchasers"));
    }
}
