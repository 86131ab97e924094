/*
 * Checks extractData on smart-action JSON. Three variations are refused: one that isn't JSON, one
 * without html, and a native overlay subtype that has only html. An html variation with an empty
 * subtype is accepted and gets the default size, closing and opacity. holder uses putOpt, so a
 * null subType leaves the key out entirely.
 */
package com.weldevex.mobilebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYSmartActionDataHolderTest {

    private static DYSmartActionDataHolder holder(String subType, String variation) throws Exception {
        return new DYSmartActionDataHolder(new JSONObject().putOpt("subType", subType).put("variation", variation));
    }

    @Test
    public void unreadableVariationsAreRefusedAndDefaultsApply() throws Exception {
        assertFalse(holder(null, "not json").extractData());
        assertFalse(holder(null, "{\"width\":50}").extractData());
        assertFalse(holder("DYMessageOverlay", "{\"html\":\"<b>x</b>\"}").extractData());

        // An imageLink that is present but empty reads back as null.
        DYSmartActionDataHolder html = holder("", "{\"html\":\"<b>x</b>\",\"imageLink\":\"\"}");
        assertTrue(html.extractData());
        assertFalse(html.isNativeOverlay());
        assertEquals(null, html.getImageLink());
        // These are defaults, since the variation gives no width, height, closing or opacity.
        assertEquals(80, html.getWidth());
        assertEquals(65, html.getHeight());
        assertEquals(2, html.getClosing());
        assertEquals(0.5, html.getOpacity(), 0);
    }
}
