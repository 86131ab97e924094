/*
 * Checks trackEvent through the script, the backend and the handler. The test captures the
 * experiments and audiences after a start, then tracks a Purchase event with a value. The handler
 * must get the event name, the script must add the purchasers audience, and the first kept event
 * must carry the name, the props, and the captured experiments, audiences and session sequence. An
 * empty event name returns false, but the handler is still called with it.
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
import com.weldevex.dyjshandler.DYJSHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYTrackEventTest {

    @Test
    public void eventFiresInScriptReachesBackendAndCallsHandler() throws Exception {
        initialize("secret-event");
        DYApi api = DYApi.getInstance();
        // Reads a smart variable before capturing the experiments. The later checks expect the
        // captured string to contain 1002.
        api.getSmartVariableValue("promo_text", "none");
        String exps = DYJSHandler.getInstance().getExperiments();
        // Captured before the event, so the sent audience must be the one from before the script
        // added the purchasers audience.
        JSONArray audiences = api.getUserAudiences();
        List<String> handled = new CopyOnWriteArrayList<>();

        assertTrue(api.trackEvent("Purchase", new JSONObject().put("value", 42), handled::add));
        waitFor("the handler", () -> handled.contains("Purchase"));
        // Checked once the handler has been called, so the script has already run for this event.
        assertTrue(api.getUserAudiences().toString().contains("aud_purchasers"));
        waitFor("the events batch", () -> backend().getKept("/services/events", userId()).size() > 0);
        JSONObject event = backend().getKept("/services/events", userId()).get(0).getJSONArray("events").getJSONObject(0);
        assertEquals("Purchase", event.getString("eventName"));
        assertEquals(42, event.getJSONObject("eventProps").getInt("value"));
        assertEquals(exps, event.getString("exps"));
        assertTrue(exps.contains("1002"));
        assertEquals(audiences.toString(), event.getJSONArray("audience").toString());
        // expSes must match the session load sequence that DYJSHandler reports.
        assertEquals(DYJSHandler.getInstance().getSesLoadSeq(), event.getString("expSes"));

        // The handler still runs for an empty name, with "" as the last value, even though
        // trackEvent returns false.
        assertFalse(api.trackEvent("", null, handled::add));
        assertEquals("", handled.get(handled.size() - 1));
    }
}
