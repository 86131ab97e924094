/*
 * Tracks a HomeScreen page view for a fixed user id and checks that its smart actions are only
 * reported to the listener, never drawn. The user id is written before initialize, so the SDK
 * starts with it. The test waits until both action names reach the returned map and reads their
 * payloads. Once both impressions are counted, it checks that the content view holds no shown
 * views.
 */
package com.weldevex.smartaction;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shownViews;
import static com.weldevex.DYTestSupport.smartActionsReturned;
import static com.weldevex.DYTestSupport.tracked;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYPageContext;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSmartActionJsonTest {

    @Test
    public void jsonActionIsOnlyReported() throws Exception {
        // This user is in the control group of HomeScreen's html overlay (1004), so nothing there is drawn either.
        new DYPreferencesHelper(RuntimeEnvironment.getApplication()).setUserId("sa-user-1");
        initialize("secret-8");
        Map<String, JSONObject> returned = smartActionsReturned();
        Activity act = resumeActivity();
        ViewGroup content = act.findViewById(android.R.id.content);

        DYApi.getInstance().trackPageView("HomeScreen", new DYPageContext("HOMEPAGE", new JSONArray()));
        // The listener fills the map from another thread, so both keys are polled for. Reading
        // them at once could give null.
        waitFor("the listener", () -> returned.containsKey("home_config") && returned.containsKey("welcome_overlay"));
        JSONObject json = returned.get("home_config");
        assertEquals("json", json.getString("variationType"));
        assertEquals("dark", json.getJSONObject("variationData").getString("theme"));
        // Under org.json, getString on a JSON null gives the text "null", so this asserts that the
        // action came without variation data.
        assertEquals("null", returned.get("welcome_overlay").getString("variationData"));
        // Impressions are counted even though nothing is drawn. The view check comes after them,
        // so it runs once both actions were handled.
        waitFor("the impressions", () -> tracked("imp", "1004") == 1 && tracked("imp", "1005") == 1);
        assertTrue(shownViews(content).isEmpty());
    }
}
