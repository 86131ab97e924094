/*
 * Shakes to open the helper, then has the backend send three devModeUpdated previews: a smart
 * variable, a smart object's html and an html smart action. The variable's value must change, the
 * loaded banner WebView must show the new html, and an overlay WebView must appear. When the
 * connection stops, the helper closes, the overlay goes and the variable takes back its own value.
 * A second connection, ended by devModeDisconnected, must undo its preview the same way.
 */
package com.weldevex.ui;

import static com.weldevex.DYTestSupport.addAccelerometer;
import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.onMain;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shake;
import static com.weldevex.DYTestSupport.views;
import static com.weldevex.DYTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYDevModePreviewTest {

    @Test
    public void devModeUpdatedPreviewsUntilTheConnectionClosesOrDevModeDisconnects() throws Exception {
        addAccelerometer();
        initialize("secret-preview");
        Activity activity = resumeActivity();
        // The banner WebView is built and put in the content on the main thread, so a preview can
        // render into it. onMain returns the lambda's value.
        WebView banner = onMain(() -> {
            WebView view = new WebView(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
            return view;
        });
        DYApi.getInstance().loadSmartObject("home_banner", banner, null, null);
        // The value before any preview, kept to check that it comes back.
        Object own = DYApi.getInstance().getSmartVariableValue("promo_text", "none");
        JSONObject previewText = new JSONObject().put("objectType", "smartVariable").put("objectName", "promo_text")
                .put("variation", new JSONObject().put("value", "Preview text"));
        shake();
        // The previews are sent only once the helper's list is on screen.
        waitFor("the helper", () -> onMain(() -> activity.findViewById(R.id.list_layout) != null));

        backend().sendDevModeUpdated(previewText);
        backend().sendDevModeUpdated(new JSONObject().put("objectType", "smartObject").put("objectName", "home_banner")
                .put("variation", new JSONObject().put("varId", 13).put("html", "<p>Preview banner</p>")));
        // The action's inner variation is a JSON string holding the position and html, not a
        // nested object.
        backend().sendDevModeUpdated(new JSONObject().put("objectType", "smartAction").put("objectName", "welcome_overlay")
                .put("variation", new JSONObject().put("renderType", "html").put("variation", new JSONObject().put("position", 0)
                        .put("html", "<p>Preview overlay</p>").toString())));
        waitFor("the previewed variable", () -> "Preview text".equals(DYApi.getInstance().getSmartVariableValue("promo_text", "none")));
        waitFor("the previewed smart object", () -> showing(banner).contains("Preview banner"));
        waitFor("the previewed smart action", () -> overlay(activity));

        backend().stop();
        waitFor("the helper to go", () -> onMain(() -> activity.findViewById(R.id.list_layout) == null));
        waitFor("the smart action to go", () -> !overlay(activity));
        waitFor("the variable's own value", () -> own.equals(DYApi.getInstance().getSmartVariableValue("promo_text", "none")));

        backend(); // a new stand-in, for a second connection
        shake();
        waitFor("the helper again", () -> onMain(() -> activity.findViewById(R.id.list_layout) != null));
        backend().sendDevModeUpdated(previewText);
        waitFor("the previewed variable again", () -> "Preview text".equals(DYApi.getInstance().getSmartVariableValue("promo_text", "none")));
        backend().sendDevModeDisconnected();
        waitFor("the helper to go again", () -> onMain(() -> activity.findViewById(R.id.list_layout) == null));
        waitFor("the variable's own value again", () -> own.equals(DYApi.getInstance().getSmartVariableValue("promo_text", "none")));
    }

    private static String showing(WebView view) {
        // Gives an empty string when nothing was loaded, so contains fails instead of throwing.
        // Shadows are read on the main thread.
        return onMain(() -> shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    private static boolean overlay(Activity activity) {
        // Any WebView among the activity's views that shows the preview html counts as the
        // overlay.
        return views(activity).stream().anyMatch(v -> v instanceof WebView && showing((WebView) v).contains("Preview overlay"));
    }
}
