/*
 * Drives html smart actions end to end on a resumed activity, where page views and events trigger
 * overlays added to the content view. The test checks each overlay's layout, background, WebView
 * content and mixed-content setting, the data returned to the listener, and the impression and
 * click tracking. It then covers each way an overlay goes: the close control, a background tap,
 * the next page view, and the 5 s timeout of an image overlay whose click opens its link. The user
 * id stored before initialize decides which variations are served. Touches and clicks go through
 * onMain so they run on the main looper.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYPageContext;

import java.time.Duration;
import java.util.List;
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
public class DYSmartActionHtmlTest {

    /**
     * Page context reused for every html page view; its empty array carries no items.
     */
    private static final DYPageContext HOME = new DYPageContext("HOMEPAGE", new JSONArray());

    @Test
    public void htmlActionShowsOnTheResumedActivityUntilItGoes() throws Exception {
        // This user gets variation 41 of experiment 1004 (HomeScreen's html overlay).
        new DYPreferencesHelper(RuntimeEnvironment.getApplication()).setUserId("sa-user-0");
        // The user id is stored first so that the variations are picked for this user.
        initialize("secret-8");
        Map<String, JSONObject> returned = smartActionsReturned();
        Activity act = resumeActivity();
        ViewGroup content = act.findViewById(android.R.id.content);
        DYApi api = DYApi.getInstance();

        // A WebView with the html, 80% x 50% of the screen in the centre, over black at 0.6, with a close control.
        api.trackPageView("HomeScreen", HOME);
        // Two views: the dimmed background first, then the frame holding the content.
        waitFor("the overlay", () -> shownViews(content).size() == 2);
        LinearLayout background = (LinearLayout) shownViews(content).get(0);
        FrameLayout frame = (FrameLayout) shownViews(content).get(1);
        Point screen = new Point();
        act.getWindowManager().getDefaultDisplay().getSize(screen);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // On a 1080 by 1920 screen this is 864 by 960; the int cast truncates any fraction.
        assertEquals((int) (screen.x * 0.8), params.width);
        assertEquals((int) (screen.y * 0.5), params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals(0.6f, background.getAlpha(), 0.001f);
        // The html page is the frame's first child; the close control is its second, also a
        // WebView.
        WebView page = (WebView) frame.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome back!"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        WebView close = (WebView) frame.getChildAt(1);
        // The returned map is keyed by the smart action's name.
        waitFor("the listener", () -> returned.containsKey("welcome_overlay"));
        assertEquals("html", returned.get("welcome_overlay").getString("variationType"));
        assertTrue(returned.get("welcome_overlay").getString("variationData").contains("Welcome back!"));
        // Exactly one impression is tracked for 1004.
        waitFor("the impression", () -> tracked("imp", "1004") == 1);

        // A touch on the page is a click; the close control takes the overlay and its background away.
        touch(page);
        waitFor("the click", () -> tracked("c", "1004") == 1);
        touch(close);
        // Checked right after the touch without waiting, because both views are removed at once.
        assertEquals(0, shownViews(content).size());

        // Closing 2 also lets a tap on the background close it.
        api.trackPageView("HomeScreen", HOME);
        waitFor("the second overlay", () -> shownViews(content).size() == 2);
        // Index 0 is the background; a tap on it closes the overlay as well.
        touch(shownViews(content).get(0));
        assertEquals(0, shownViews(content).size());

        // The next page view takes it away.
        api.trackPageView("HomeScreen", HOME);
        waitFor("the third overlay", () -> shownViews(content).size() == 2);
        // Same context, only a different screen name.
        api.trackPageView("OtherScreen", HOME);
        waitFor("the page view to clear it", () -> shownViews(content).isEmpty());

        // With an image (1008, for purchasers, on ProductScreen beside its message bar): an ImageView, 90% x 30%
        // at the top, no background; a click opens its link and is tracked; it goes after its 5 s.
        api.trackEvent("Purchase", new JSONObject().put("dyType", "purchase-v1"));
        // The purchase is tracked first so the user counts as a purchaser when the product page is
        // viewed.
        api.trackPageView("ProductScreen", new DYPageContext("PRODUCT", new JSONArray().put("sku-1")));
        waitFor("the image overlay", () -> shownViews(content).size() == 2);
        FrameLayout imageFrame = (FrameLayout) shownViews(content).get(1);
        ImageView image = (ImageView) imageFrame.getChildAt(0);
        params = (FrameLayout.LayoutParams) imageFrame.getLayoutParams();
        assertEquals((int) (screen.x * 0.9), params.width);
        assertEquals((int) (screen.y * 0.3), params.height);
        // The flags are combined with OR: centered across, pinned to the top.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params.gravity);
        onMain(image::performClick);
        // Robolectric records started activities instead of launching them, so the intent's data
        // shows the link that was opened.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://shop.example/p/2001", opened.getDataString());
        waitFor("the image click", () -> tracked("c", "1008") == 1);
        // Advances the main looper's clock by 5 s so the timed removal runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        List<View> left = shownViews(content);
        // One view remains, and it is not the image frame.
        assertEquals(1, left.size());
        assertTrue(left.get(0) != imageFrame);
    }

    private static void touch(View view) {
        // Sends only an ACTION_DOWN at (1, 1), so the overlay must react to the down event alone.
        onMain(() -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
