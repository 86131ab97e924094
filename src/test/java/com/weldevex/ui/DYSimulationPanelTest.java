/*
 * Turns simulation mode on before initialize. It tracks a category view, two product views and an
 * add-to-cart event, then shakes to open the panel. The TextViews on screen must come to hold the
 * listed lines of polled data. Then a second activity resumes, and the panel must show there and
 * no longer on the first one.
 */
package com.weldevex.ui;

import static com.weldevex.DYTestSupport.addAccelerometer;
import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shake;
import static com.weldevex.DYTestSupport.views;
import static com.weldevex.DYTestSupport.waitFor;

import android.app.Activity;
import android.widget.TextView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.engine.DYPageContext;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSimulationPanelTest {

    @Test
    public void simulationModeShowsWhatItPollsFromTheSimulationUrl() throws Exception {
        // The backend enters simulation mode before initialize, so it is set when the SDK starts.
        backend().setSimulationMode(true);
        addAccelerometer();
        initialize("secret-simulation");
        Activity activity = resumeActivity();
        DYApi.getInstance().trackPageView("Shoes", new DYPageContext("CATEGORY", new JSONArray().put("Shoes").put("Running")));
        DYApi.getInstance().trackPageView("Product", new DYPageContext("PRODUCT", new JSONArray().put("1001")));
        DYApi.getInstance().trackPageView("Product", new DYPageContext("PRODUCT", new JSONArray().put("1002")));
        DYApi.getInstance().trackEvent("Add to cart", new JSONObject().put("dyType", "add-to-cart-v1").put("productId", "1001").put("value", 89.9));
        shake();

        // containsAll ignores order and any other texts: only the listed lines must appear
        // somewhere among the TextViews.
        waitFor("the polled data on the panel", () -> views(activity).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList()).containsAll(Arrays.asList(
                "Last categories viewed (2)", "Shoes, Running", "Products viewed (2)", "1002, 1001", "Products in cart (1)", "1001",
                "Cart abandonment (1 items), Browse abandonment (1002)")));

        // The panel moves to the next resumed activity and leaves the first.
        Activity second = resumeActivity();
        waitFor("the panel to move", () -> panelOn(second) && !panelOn(activity));
    }

    private static boolean panelOn(Activity activity) {
        // "Products viewed (2)" appears only on the panel, so it marks which activity holds the
        // panel.
        return views(activity).stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Products viewed (2)"));
    }
}
