/*
 * Checks the push-notification calls. Unsubscribing with no token kept sends nothing, and setting
 * a token with opt-in sends an opt-in event. Unsubscribing after that sends an opt-out, and both
 * events carry the token. The event list is rebuilt from the backend's kept events each time it is
 * read, keeping only events whose name has the push prefix.
 */
package com.weldevex.http.messages;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.keptEvents;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYPushNotificationTest {

    @Test
    public void tokenOptsInAndUnsubscribeOptsOutOnlyWithKeptToken() throws Exception {
        initialize("secret-push");
        DYApi api = DYApi.getInstance();

        // Returns true even with no token kept, yet the opt-in being the first event below shows
        // that this call sent nothing.
        assertTrue(api.subscribeToPushNotification(false));
        // With true, storing the token is expected to send the opt-in event.
        assertTrue(api.setPushNotificationId("token-5", true));
        assertTrue(api.subscribeToPushNotification(false));
        // Waits for exactly two push events, the opt-in and then the opt-out.
        waitFor("the opt-out event", () -> pushEvents().size() == 2);

        List<JSONObject> events = pushEvents();
        assertEquals("Push Notification Opt In", events.get(0).getString("eventName"));
        assertEquals("message-optin-v1", events.get(0).getJSONObject("eventProps").getString("dyType"));
        assertEquals("Push Notification Opt Out", events.get(1).getString("eventName"));
        assertEquals("message-optout-v1", events.get(1).getJSONObject("eventProps").getString("dyType"));
        for (JSONObject event : events) {
            assertEquals("token-5", event.getJSONObject("eventProps").getString("pushID"));
        }
    }

    /**
     * Filters on the name prefix so that other tracked traffic is ignored.
     */
    private static List<JSONObject> pushEvents() {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject event : keptEvents("/services/events")) {
            if (event.optString("eventName").startsWith("Push Notification")) {
                res.add(event);
            }
        }
        return res;
    }
}
