/*
 * Sets user data and then tracks a Purchase event. It checks that the script's logVariation report
 * reaches the backend with the joined audience, and that the user's data and session id are merged
 * into the same body.
 */
package com.weldevex.mobilebridge;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.weldevex.dyapi.DYApi;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The stand-in script reports through the mobile bridge the audiences an event makes the user join. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYReportScriptDataTest {

    @Test
    public void scriptReportReachesBackendOverUserDataMap() throws Exception {
        initialize("secret-script-data");
        DYApi api = DYApi.getInstance();
        api.setUserData(new DYUserData().set("firstName", "Ann").set("action", "browsing"));
        // The user data is applied asynchronously, so the test waits until the inner data has
        // firstName before tracking the event that triggers the report.
        waitFor("the user data", () -> DYUserDataHandler.getInnerUserData().toJson().has("firstName"));

        api.trackEvent("Purchase", null);
        // Polls until the backend has kept at least one logVariation body; only the first is
        // checked.
        waitFor("the script's report", () -> !backend().getKept("/services/logVariation", userId()).isEmpty());
        JSONObject sent = backend().getKept("/services/logVariation", userId()).get(0);
        assertEquals("audienceJoined", sent.getString("action"));
        // Compared as serialized JSON text, so order and quoting must match exactly.
        assertEquals("[\"aud_purchasers\"]", sent.getJSONArray("joinedAudiences").toString());
        assertEquals("Ann", sent.getString("firstName"));
        // The expected session id is read from the handler's current data rather than fixed.
        assertEquals(DYUserDataHandler.getInnerUserData().getSessionID(), sent.getString("sessionID"));
    }
}
