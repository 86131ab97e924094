/*
 * Checks that opting out stops event and page-view tracking and tells the backend, and that opting
 * back in resumes both. Each step waits for DYStateHandler to reflect the consent before checking
 * the backend. The consent bodies kept for the user are read in order, so the sequence of given
 * values shows the order of the changes. Events tracked while opted out must never reach the
 * backend, even after opting back in.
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
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYStateHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYConsentOptTest {

    @Test
    public void optOutStopsTrackingAndOptInResumesIt() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-6"));
        DYApi api = DYApi.getInstance();

        api.consentOpt(false);
        waitFor("opt-out", () -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT);
        // While opted out, both track calls return false instead of queuing anything.
        assertFalse(api.trackEvent("while-out", null));
        assertFalse(api.trackPageView("WhileOut", null));
        waitFor("consent 0 at the backend", () -> consents().contains("0"));

        api.consentOpt(true);
        waitFor("opt-in", () -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_IN);
        assertTrue(api.trackEvent("after-in", null));
        // endsWith "01" needs the opt-in to be sent after the opt-out, not just to appear
        // somewhere.
        waitFor("consent 1 at the backend", () -> consents().endsWith("01"));
        waitFor("the event after opting in", () -> backend().getKept("/services/events", userId()).toString().contains("after-in"));
        String sent = backend().getKept("/services/events", userId()).toString();
        // Checked only once the after-in event has arrived, so the events sent before it are
        // already kept.
        assertFalse(sent.contains("while-out") || sent.contains("WhileOut"));
    }

    /**
     * Joins the given value of each kept consent body in order, for example "0" then "01". Returns
     * an empty string before any consent is sent.
     */
    private static String consents() {
        StringBuilder given = new StringBuilder();
        for (JSONObject body : backend().getKept("/services/consent", userId())) {
            given.append(body.optString("given"));
        }
        return given.toString();
    }
}
