/*
 * Checks that an error log sent after personal data is known carries the exception text but none
 * of that data. The test sets the email, first name, external id and push token, and waits until
 * the inner user data holds the email and push id. It then sends the error through DYLogger and
 * finds its body among those the backend kept for the user.
 */
package com.weldevex.dylogger;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYErrorLogTest {

    @Test
    public void errorReachesTheErrorLogWithoutPersonalKeys() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-8"));
        assertTrue(DYApi.getInstance().setUserData(new DYUserData().set("email", "ann@shop.example")
                .set("firstName", "Ann").set("externalUserID", "ext-8")));
        assertTrue(DYApi.getInstance().setPushNotificationId("token-8", false));
        // setUserData and setPushNotificationId return before the inner data changes. Without this
        // wait, the missing-key checks below could pass only because the data had not arrived yet.
        waitFor("the user data", () -> DYUserDataHandler.getInnerUserData().toJson().has("email")
                && DYUserDataHandler.getInnerUserData().toJson().has("pushID"));

        DYLogger.sendErrorLogMsg(new IllegalStateException("boom"), "Engine step failed");
        waitFor("the error log", () -> logged() != null);
        JSONObject log = logged();
        assertTrue(log.getJSONObject("errorMsg").getString("exception").contains("boom"));
        // The push token must be missing too, under the key pushID.
        for (String key : new String[]{"email", "firstName", "externalUserID", "pushID"}) {
            assertFalse(key, log.has(key));
        }
    }

    /**
     * Returns the first kept errorLog body whose errorMsg message matches the one sent above, or
     * null. Returning null lets waitFor poll it until the log arrives.
     */
    private static JSONObject logged() {
        for (JSONObject body : backend().getKept("/services/errorLog", userId())) {
            JSONObject error = body.optJSONObject("errorMsg");
            if (error != null && "Engine step failed".equals(error.optString("message"))) {
                return body;
            }
        }
        return null;
    }
}
