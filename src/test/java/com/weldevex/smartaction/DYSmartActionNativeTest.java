/*
 * Tracks two page views whose actions are drawn natively: CartScreen's message overlay with its
 * dimming background, and ProductScreen's message bar. For each one it checks the texts, colors
 * and drawables the layout was filled with. It then clicks the action's link and checks the
 * started intent's data, that the view left the content, and that one click was counted. Between
 * the two, it checks that a later page view removes an overlay that is still shown, together with
 * its background.
 */
package com.weldevex.smartaction;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.onMain;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shownViews;
import static com.weldevex.DYTestSupport.tracked;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.R;
import com.weldevex.engine.DYPageContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSmartActionNativeTest {

    @Test
    public void messageOverlayAndBarShowTheirDataAndOpenTheirLinks() throws Exception {
        initialize("secret-8");
        Activity act = resumeActivity();
        ViewGroup content = act.findViewById(android.R.id.content);

        // CartScreen: a DYMessageOverlay (1006) over its dimming background.
        DYApi.getInstance().trackPageView("CartScreen", new DYPageContext("CART", new JSONArray()));
        // The two shown views are the background and the overlay. The overlay is taken at index 1,
        // above the background.
        waitFor("the message overlay", () -> shownViews(content).size() == 2);
        FrameLayout overlay = (FrameLayout) shownViews(content).get(1);
        assertEquals(Color.WHITE, ((ColorDrawable) overlay.getBackground()).getColor());
        TextView title = overlay.findViewById(R.id.dy_overlay_title);
        assertEquals("Your cart is waiting", title.getText().toString());
        assertEquals(Color.parseColor("#202020"), title.getCurrentTextColor());
        assertEquals("Check out today and get free shipping", ((TextView) overlay.findViewById(R.id.dy_overlay_subtitle)).getText().toString());
        assertNotNull(((ImageView) overlay.findViewById(R.id.dy_overlay_image)).getDrawable());
        assertNotNull(((ImageView) overlay.findViewById(R.id.dy_overlay_close)).getDrawable());
        Button button = overlay.findViewById(R.id.dy_overlay_button1);
        assertEquals("Check out", button.getText().toString());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        // The button's fill is a GradientDrawable, so its color is read as the default color of
        // its color state list.
        assertEquals(Color.parseColor("#1E5AA8"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        // GONE rather than INVISIBLE: the unused second button takes no room in the layout.
        assertEquals(View.GONE, overlay.findViewById(R.id.dy_overlay_button2).getVisibility());

        // The click touches views, so it runs on the main thread. The link and the removal are
        // checked at once, while the click count is waited for.
        onMain(button::performClick);
        // Robolectric records started activities on the application's shadow.
        // getNextStartedActivity takes the oldest unread one, so each link is consumed once.
        assertEquals("https://shop.example/cart", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(shownViews(content).contains(overlay));
        waitFor("the button click", () -> tracked("c", "1006") == 1);

        // The next page view takes a message overlay away with its background.
        DYApi.getInstance().trackPageView("CartScreen", new DYPageContext("CART", new JSONArray()));
        // The overlay is shown again so that the next page view has something to remove.
        waitFor("the message overlay again", () -> shownViews(content).size() == 2);
        DYApi.getInstance().trackPageView("OtherScreen", new DYPageContext("OTHER", new JSONArray()));
        // The content empties after the OtherScreen page view, so both the overlay and its
        // background were taken away.
        waitFor("the page view to clear it", () -> shownViews(content).isEmpty());

        // ProductScreen: a DYMessageBarOverlay (1007), full width, a tenth of the screen high, at the bottom.
        DYApi.getInstance().trackPageView("ProductScreen", new DYPageContext("PRODUCT", new JSONArray().put("sku-1")));
        // The type check makes sure that the single view left is the bar's FrameLayout, not some
        // other view.
        waitFor("the message bar", () -> shownViews(content).size() == 1 && shownViews(content).get(0) instanceof FrameLayout);
        FrameLayout bar = (FrameLayout) shownViews(content).get(0);
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) bar.getBackground()).getColor());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        // The bar spans the width and is anchored to the bottom edge, centered horizontally.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
        TextView text = bar.findViewById(R.id.dy_tv_overlay_bar);
        assertEquals("Sale ends tonight", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        // The click goes to the text view, which carries the bar's link.
        onMain(text::performClick);
        assertEquals("https://shop.example/sale", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(shownViews(content).contains(bar));
        waitFor("the bar click", () -> tracked("c", "1007") == 1);
    }
}
