/*
 * Calls setUserData with an email and an external id, and waits for the backend to keep an
 * identify call for the current user. The email must sit under properties, and the external id at
 * the top level as customerUserIdentifier. An empty DYUserData must be rejected with false.
 */
package com.weldevex.userdata;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.userdata.external.DYUserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSetUserDataTest {

    @Test
    public void identifyCallCarriesPropertiesAndExternalId() throws Exception {
        initialize("secret-user-data");
        DYApi api = DYApi.getInstance();

        assertTrue(api.setUserData(new DYUserData().set("email", "ann@shop.example").set("externalUserID", "crm-7")));
        // Kept calls are looked up by path and the current user id. An empty list means the call
        // has not arrived yet.
        waitFor("the identify call", () -> !backend().getKept("/services/identify", userId()).isEmpty());
        JSONObject sent = backend().getKept("/services/identify", userId()).get(0);
        assertEquals("ann@shop.example", sent.getJSONObject("properties").getString("email"));
        assertEquals("crm-7", sent.getString("customerUserIdentifier"));

        // Empty user data is refused with false.
        assertFalse(api.setUserData(new DYUserData()));
    }
}
