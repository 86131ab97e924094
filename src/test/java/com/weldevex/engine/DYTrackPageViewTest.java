/*
 * Checks that a manual page view reaches the script, the backend and the handler, and that a
 * resumed activity is tracked once automatic page views are on. The setting is put on the backend
 * before the start, and the test waits until DYSettingsHandler applies it before resuming
 * CheckoutActivity. The backend must then hold two pageViews events: the manual one with its
 * context, then the activity one named after the class. The inner page-view counter must read 2.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.keptEvents;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.weldevex.dyapi.DYApi;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYTrackPageViewTest {

    /**
     * Its simple name is the uniqueID the automatic page view must carry.
     */
    public static class CheckoutActivity extends Activity {
    }

    @Test
    public void pageViewReachesScriptAndBackendAndResumedActivitiesAreTracked() throws Exception {
        // Put before initialize so the start's settings download includes it.
        backend().putSetting("autoSendPageViews", true);
        initialize("secret-page-view");
        DYApi api = DYApi.getInstance();
        List<String> handled = new CopyOnWriteArrayList<>();
        assertFalse(api.getUserAudiences().toString().contains("aud_product_viewers"));

        assertTrue(api.trackPageView("ProductDetails", new DYPageContext("PRODUCT", new JSONArray().put("1002")), handled::add));
        waitFor("the handler", () -> handled.contains("ProductDetails"));
        assertTrue(api.getUserAudiences().toString().contains("aud_product_viewers"));
        // Waiting here means the setting is on before the activity resumes. Otherwise the resume
        // could pass untracked and the count would stay at 1.
        waitFor("the auto page view setting", () -> DYSettingsHandler.getSettings().getAutoSendPageViews());
        CountDownLatch resumed = new CountDownLatch(1);
        // Activities are built and resumed on the main looper. In INSTRUMENTATION_TEST mode the
        // test runs on another thread, so the latch waits for the post.
        new Handler(Looper.getMainLooper()).post(() -> {
            Robolectric.buildActivity(CheckoutActivity.class).setup();
            resumed.countDown();
        });
        assertTrue(resumed.await(30, TimeUnit.SECONDS));
        waitFor("the page views on the backend", () -> pageViews().size() == 2);

        List<JSONObject> views = pageViews();
        assertEquals("ProductDetails", views.get(0).getString("uniqueID"));
        assertEquals("PRODUCT", views.get(0).getJSONObject("ctx").getString("type"));
        assertEquals("1002", views.get(0).getJSONObject("ctx").getJSONArray("data").getString(0));
        assertEquals("CheckoutActivity", views.get(1).getString("uniqueID"));
        // The automatic view carries the counter as the string "1", while the inner counter reads
        // 2 after both views.
        assertEquals("1", views.get(1).getString("pageViewsCounter"));
        assertEquals(2, DYUserDataHandler.getInnerUserData().getPageViewCounter());
    }

    /**
     * Keeps only the kept events whose action is pageViews, in the order keptEvents returns them.
     * That order is what the index checks above rely on.
     */
    private static List<JSONObject> pageViews() {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject event : keptEvents("/services/events")) {
            if ("pageViews".equals(event.optString("action"))) {
                res.add(event);
            }
        }
        return res;
    }
}
