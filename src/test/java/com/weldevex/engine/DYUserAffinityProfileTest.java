/*
 * Sends a product page view and an add-to-cart event and waits until the backend has kept both. It
 * then calls getUserAffinityProfile synchronously and checks the section, user id and affinity
 * scores it returns. A snapshot of the HTTP library's threads taken before the call shows that the
 * request threads opened for the profile end once it has answered.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYUserAffinityProfileTest {

    @Test
    public void profileIsWhatTheBackendComputedFromTheUsersEvents() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-profile"));
        DYApi api = DYApi.getInstance();
        api.trackPageView("Product", new DYPageContext("PRODUCT", new JSONArray().put("1003")));
        api.trackEvent("Add to cart", new JSONObject().put("dyType", "add-to-cart-v1").put("productId", "1001")
                .put("value", 89.9).put("quantity", 1));
        // Events may arrive in one body or in several, so the count sums the events arrays across
        // all kept bodies.
        waitFor("both events sent", () -> backend().getKept("/services/events", userId()).stream()
                .mapToInt(body -> body.optJSONArray("events").length()).sum() == 2);

        // Taken before the call so that threads which already existed are not counted as ones the
        // profile left behind.
        Set<Thread> before = volleyThreads();
        JSONObject profile = api.getUserAffinityProfile();
        // The profile's own request queue stops once it has answered.
        waitFor("the profile's request threads to end", () -> before.containsAll(volleyThreads()));
        // The expected section is computed from the secret the same way the test backend computes
        // it.
        assertEquals(StandInBackend.sectionOf("secret-profile"), profile.getString("sec"));
        assertEquals(userId(), profile.getString("uid"));
        JSONObject affinity = profile.getJSONObject("affinity");
        // A delta of 0 means the scores must match exactly as parsed from the JSON.
        assertEquals(1.0, affinity.getJSONObject("categories").getDouble("Shoes"), 0);
        assertEquals(0.75, affinity.getJSONObject("categories").getDouble("Running"), 0);
        assertEquals(0.33, affinity.getJSONObject("brand").getDouble("Oakfield"), 0);
    }

    /**
     * Threads are matched by their class's package name, not by thread name, so any thread
     * subclass from that package counts.
     */
    private static Set<Thread> volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.weldevex.http.volley.")).collect(Collectors.toSet());
    }
}
