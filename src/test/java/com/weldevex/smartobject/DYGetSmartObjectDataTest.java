/*
 * Checks getSmartObjectData after a ready start. A known object name gives its params and one
 * selected variation. An unknown name gives an empty JSON object, not null.
 */
package com.weldevex.smartobject;

import static com.weldevex.DYTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYGetSmartObjectDataTest {

    @Test
    public void givesTheObjectsParamsAndSelectedVariation() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-smart-object-data"));

        JSONObject data = DYApi.getInstance().getSmartObjectData("home_banner");
        assertEquals("home_top", data.getJSONObject("params").getString("slot"));
        int varId = data.getJSONObject("selectedVar").getInt("varId");
        // Either of the two variation ids passes. The id goes into the failure message.
        assertTrue(String.valueOf(varId), varId == 11 || varId == 12);

        // An unknown object gives an object of length 0, which can be read without a null check.
        assertEquals(0, DYApi.getInstance().getSmartObjectData("no_such_object").length());
    }
}
