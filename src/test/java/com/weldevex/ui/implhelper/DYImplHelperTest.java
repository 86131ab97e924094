/*
 * Shakes to open the implementation helper and checks that it moves to a newly resumed activity.
 * It then logs a page view, a custom event and a recommendation request, and waits for a row of
 * each kind. The audience button swaps the list for audience names. A network helper that answers
 * with an error object must empty the list and set the button to a zero count. The email button
 * starts a chooser whose mail text carries the logged events.
 */
package com.weldevex.ui.implhelper;

import static com.weldevex.DYTestSupport.addAccelerometer;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.onMain;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shake;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.engine.DYPageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYImplHelperTest {

    @Test
    public void devModeConnectedOpensHelperThatFollowsActivitiesLogsAudiencesAndEmails() throws Exception {
        addAccelerometer();
        initialize("secret-helper");
        Activity first = resumeActivity();
        shake();
        waitFor("the helper on the activity", () -> onMain(() -> first.findViewById(R.id.list_layout) != null));
        Activity second = resumeActivity();
        // Both conditions are checked together: the list is on the second activity and gone from
        // the first.
        waitFor("the helper to follow", () -> onMain(() -> second.findViewById(R.id.list_layout) != null
                && first.findViewById(R.id.list_layout) == null));

        DYApi.getInstance().trackPageView("HomeScreen", new DYPageContext("HOMEPAGE", new JSONArray()));
        DYApi.getInstance().trackEvent("Purchase", new JSONObject().put("dyType", "purchase-v1").put("value", 30)
                .put("cart", new JSONArray().put(new JSONObject().put("productId", "1001").put("quantity", 1))));
        DYApi.getInstance().getRecommendations("home_recs", new JSONObject().put("type", "HOMEPAGE"), null, false, null, 0, 4, null);
        DYApi.getInstance().setListener(null);
        ListView list = second.findViewById(R.id.list_layout);
        // Rows read "type: name", as rows() builds them. The response row is matched by its
        // prefix, since the test does not fix the text in parentheses.
        waitFor("a row of each kind", () -> rows(list).containsAll(Arrays.asList("Page View Event: HomeScreen",
                "Custom Event: Purchase", "Recommendation Request: Widget ID: home_recs", "SDK Init State: DY_READY_AND_UPDATED"))
                && rows(list).stream().anyMatch(r -> r.startsWith("Recommendation Response: Widget ID: home_recs (")));

        onMain(() -> second.findViewById(R.id.audience_button).performClick());
        // equals: the list holds exactly these two names, in this order, with no log rows left.
        waitFor("the audiences", () -> rows(list).equals(Arrays.asList("aud_english", "aud_app_users")));

        // An answer that is no list of audiences shows an empty list.
        DYAudienceAdapter audiences = (DYAudienceAdapter) onMain(list::getAdapter);
        // Replacing the adapter's field makes the next getAudiences use this helper, which answers
        // every request with an error object instead of a list.
        audiences.mNetworkHelper = new DYImplHelperNetwork() {
            @Override
            public void getData(JSONObject data, DY_CALL_TYPE callType, DYStringParamHandler handler) {
                handler.onEnd("{\"error\":\"not authorized\"}");
            }
        };
        onMain(audiences::getAudiences);
        waitFor("the empty audiences", () -> rows(list).isEmpty()
                && onMain(() -> ((Button) second.findViewById(R.id.audience_button)).getText().toString()).equals("Audiences (0)"));

        onMain(() -> second.findViewById(R.id.email_button).performClick());
        Intent chooser = shadowOf(second).getNextStartedActivity();
        // The chooser wraps the mail intent under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail body holds the logged Purchase event as JSON.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\"eventName\":\"Purchase\""));
    }

    /** What the list shows: "type: name" per activity log row, the name per audience. */
    private static List<String> rows(ListView list) {
        // The adapter is read on the main thread, where the list updates it.
        return onMain(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Log rows are DYRowData and become "type: name". Audience items use their
                // toString.
                rows.add(item instanceof DYRowData ? ((DYRowData) item).getType() + ": " + ((DYRowData) item).getName() : item.toString());
            }
            return rows;
        });
    }
}
