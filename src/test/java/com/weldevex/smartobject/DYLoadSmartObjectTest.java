/*
 * Loads three smart objects into views: html into a WebView, an image into an ImageView, and an
 * unknown id into a WebView with a fallback url. Every load must reach both the result handler and
 * the listener with the same id, data and view. Each record is then compared with what its view
 * displays. Last, the image is clicked, and impressions and clicks are checked among the variation
 * events kept at logVariation.
 */
package com.weldevex.smartobject;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.onMain;
import static com.weldevex.DYTestSupport.keptEvents;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYLoadSmartObjectTest {

    /**
     * The listener's onSmartObjectLoadResult fills this queue from the SDK's thread. The blocking
     * queue lets the test wait for each call.
     */
    private final BlockingQueue<Object[]> mListened = new LinkedBlockingQueue<>();
    /**
     * The handler given to loadSmartObject fills this queue. loaded() pairs each entry with the
     * listener's entry.
     */
    private final BlockingQueue<Object[]> mHandled = new LinkedBlockingQueue<>();

    @Test
    public void htmlFillsAWebViewAnImageAnImageViewAndAnUnknownObjectTheFallback() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-load-smart-object"));
        DYApi api = DYApi.getInstance();
        api.setListener(new DYListenerItf() {
            @Override
            public void experimentsReadyWithState(DYExperimentsState state) {
            }

            @Override
            public void onSmartObjectLoadResult(String smartObjId, String data, View originalView) {
                mListened.add(new Object[]{smartObjId, data, originalView});
            }

            @Override
            public void onSmartActionReturned(String smartActionId, JSONObject data) {
            }
        });
        DYLoadSmartObjectResult handler = (id, data, view) -> mHandled.add(new Object[]{id, data, view});
        Context app = RuntimeEnvironment.getApplication();
        View[] views = new View[3];
        // The views are built on the main thread. The array carries them out of the lambda, which
        // cannot assign locals.
        onMain(() -> {
            views[0] = new WebView(app);
            views[1] = new ImageView(app);
            views[2] = new WebView(app);
        });
        WebView html = (WebView) views[0];
        ImageView image = (ImageView) views[1];
        WebView unknown = (WebView) views[2];

        api.loadSmartObject("home_banner", html, null, handler);
        Object[] loaded = loaded("home_banner", html);
        waitFor("the html in the WebView", () -> shadowOf(html).getLastLoadDataWithBaseURL() != null);
        // The handler's data is the html itself, and the WebView shows it unchanged.
        assertEquals(loaded[1], shadowOf(html).getLastLoadDataWithBaseURL().data);

        api.loadSmartObject("sale_image", image, null, handler);
        loaded("sale_image", image);
        waitFor("the image in the ImageView", () -> image.getDrawable() != null);

        api.loadSmartObject("no_such_object", unknown, "https://shop.example/fallback", handler);
        // For an unknown id the handler gets the fallback url as its data. The WebView then loads
        // it as a url, not as html data.
        assertEquals("https://shop.example/fallback", loaded("no_such_object", unknown)[1]);
        waitFor("the fallback in the WebView", () -> "https://shop.example/fallback".equals(shadowOf(unknown).getLastLoadedUrl()));

        onMain(image::performClick);
        // The image's experiment must count both an impression and a click. The html banner only
        // needs its impression.
        waitFor("the image's impression and click", () -> sent("1601", "imp") && sent("1601", "c"));
        waitFor("the banner's impression", () -> sent("1001", "imp"));
    }

    /** What the handler got, the same as what the listener got, for this id and view. */
    private Object[] loaded(String id, View view) throws InterruptedException {
        // The handler gets up to 30 seconds. Once it has fired, the listener's matching call gets
        // 5. Queue entries come out in order, so loads must be checked in the order they were
        // started.
        Object[] handled = mHandled.poll(30, TimeUnit.SECONDS);
        assertNotNull("the handler was not called for " + id, handled);
        // Element by element, the listener's record must equal the handler's, so both saw the same
        // id, data and view.
        assertArrayEquals(handled, mListened.poll(5, TimeUnit.SECONDS));
        assertEquals(id, handled[0]);
        // The view passed back must be the same instance the caller gave, not a copy.
        assertSame(view, handled[2]);
        return handled;
    }

    private static boolean sent(String expId, String type) {
        // optString gives "" for a missing key, so an event without exp or type never matches.
        return keptEvents("/services/logVariation").stream().anyMatch(e -> expId.equals(e.optString("exp")) && type.equals(e.optString("type")));
    }
}
