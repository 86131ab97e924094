/*
 * Checks that getSmartVariableValue returns the default for an unknown name, one of the script's
 * values for a known one, and reports only the known lookup to /services/dynamicVar.
 */
package com.weldevex.dyjshandler;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYGetSmartVariableValueTest {

    @Test
    public void knownVariableGivesTheScriptsValueAndIsReportedUnknownGivesTheDefault() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-smart-variable"));
        DYApi api = DYApi.getInstance();

        assertEquals("no value", api.getSmartVariableValue("no_such_variable", "no value"));
        Object value = api.getSmartVariableValue("promo_text", "no value");
        // Either of the two values is accepted, since the script chooses between them; the message
        // shows the value actually returned.
        assertTrue(String.valueOf(value), Arrays.asList("Free shipping today", "10% off your first order").contains(value));

        waitFor("the value's report", () -> !backend().getKept("/services/dynamicVar", userId()).isEmpty());
        List<JSONObject> reports = backend().getKept("/services/dynamicVar", userId());
        // One report only: the unknown variable's lookup sends none.
        assertEquals(1, reports.size());
        assertEquals("promo_text", reports.get(0).getString("name"));
        assertEquals(value, reports.get(0).getString("value"));
        // The report carries the default passed by the caller alongside the chosen value.
        assertEquals("no value", reports.get(0).getString("defValue"));
    }
}
