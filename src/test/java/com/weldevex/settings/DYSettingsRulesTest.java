/*
 * Feeds a settings handler three responses and checks the merged result. Successful answers add up
 * over the defaults, a 500 answer changes nothing, and a rest host set by the app overrides the
 * server's. A second handler then shows the kept settings hold the server's host, so the app's
 * host is applied on top and not stored.
 */
package com.weldevex.settings;

import static com.weldevex.DYTestSupport.engineContext;
import static com.weldevex.DYTestSupport.responseEvent;
import static org.junit.Assert.assertEquals;

import com.weldevex.eventsdispatcher.msgs.DYSettingsMsg;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYSettingsRulesTest {

    @Test
    public void serverAnswersAddUpOverDefaultsTheAppsHostWinsAndFailuresAreIgnored() {
        engineContext();
        DYSettingsHandler handler = new DYSettingsHandler();
        handler.updateRestHost("app.host");
        handler.onEvent(responseEvent(new DYSettingsMsg(), 200, "{\"restHost\":\"server.host\",\"maxQueueSize\":3}", Collections.emptyMap()));
        // This answer lacks maxQueueSize, so the 3 from the first answer stays.
        handler.onEvent(responseEvent(new DYSettingsMsg(), 200, "{\"maxMsgToFlush\":5}", Collections.emptyMap()));
        // Ignored because of the 500 status, even though the body names a value.
        handler.onEvent(responseEvent(new DYSettingsMsg(), 500, "{\"maxQueueSize\":9}", Collections.emptyMap()));
        DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
        assertEquals("app.host", settings.getRestHost());
        assertEquals(3, settings.getMaxQueueSize());
        assertEquals(5, settings.getMaxMsgToFlush());
        // No answer set the send interval, so the default "10" remains.
        assertEquals("10", settings.getSendMsgsIntervalSec());

        // The instance is discarded; the assertions below read the static settings that building
        // it leaves behind.
        new DYSettingsHandler();
        assertEquals("server.host", DYSettingsHandler.getSettings().getRestHost());
        assertEquals(3, DYSettingsHandler.getSettings().getMaxQueueSize());
        assertEquals(5, DYSettingsHandler.getSettings().getMaxMsgToFlush());
    }
}
