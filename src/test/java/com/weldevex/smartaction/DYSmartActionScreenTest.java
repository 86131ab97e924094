/*
 * Checks three rules for smart actions on screen. Only actions of the latest page view show, a
 * second plain html action does not stack over the first, and in landscape the html frame fits the
 * screen. The configuration is set to landscape before the activity resumes. The test then tracks
 * OfferScreen, and later OfferScreen and CartScreen back to back. It reads the shown views, the
 * map of returned actions and the impression count.
 */
package com.weldevex.smartaction;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.onMain;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shownViews;
import static com.weldevex.DYTestSupport.smartActionsReturned;
import static com.weldevex.DYTestSupport.tracked;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.R;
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
public class DYSmartActionScreenTest {

    @Test
    public void onlyActionsOfTheLastPageViewShowPlainHtmlDoesNotStackAndLandscapeFits() throws Exception {
        initialize("secret-8");
        Map<String, JSONObject> returned = smartActionsReturned();
        // The app first resumes in landscape.
        onMain(() -> RuntimeEnvironment.setQualifiers("+land"));
        Activity act = resumeActivity();
        ViewGroup content = act.findViewById(android.R.id.content);
        DYApi api = DYApi.getInstance();
        DYPageContext ctx = new DYPageContext("OTHER", new JSONArray());

        // OfferScreen has two plain html actions (1009, 1010): the second does not show over the first.
        api.trackPageView("OfferScreen", ctx);
        // The test waits for exactly one view: had the second html action stacked, the count would
        // reach 2.
        waitFor("the first offer", () -> shownViews(content).size() == 1);
        // The html action is a FrameLayout around a WebView. Its shadow records the last
        // loadDataWithBaseURL call, whose data holds the page.
        WebView page = (WebView) ((FrameLayout) shownViews(content).get(0)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Today only"));
        // Full width and a fifth of the landscape screen's height.
        Point screen = new Point();
        act.getWindowManager().getDefaultDisplay().getSize(screen);
        assertTrue(screen.x > screen.y);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shownViews(content).get(0).getLayoutParams();
        assertEquals(screen.x, params.width);
        // Example: on a 1280x720 screen the expected size is 1280 wide and (int) (720 * 0.2) = 144
        // high, since the cast truncates.
        assertEquals((int) (screen.y * 0.2), params.height);

        // OfferScreen's actions reach the SDK after the CartScreen page view that follows at once: not shown.
        api.trackPageView("OfferScreen", ctx);
        api.trackPageView("CartScreen", ctx);
        // Once the cart message has arrived and both of its views are shown, the later page view's
        // actions have been handled. The checks below then see what became of the earlier offer.
        waitFor("the cart message", () -> returned.containsKey("cart_message") && shownViews(content).size() == 2);
        assertTrue(shownViews(content).get(1).findViewById(R.id.dy_overlay_title) != null);
        // The second offer never reached the listener, and 1010 counted no impression.
        assertFalse(returned.containsKey("offer_second"));
        assertEquals(0, tracked("imp", "1010"));
    }
}
