/*
 * Checks the SDK's first start end to end against the test backend: an init request, the script
 * files written, the ready state delivered, and an event tracked before ready still sent
 * afterwards.
 */
package com.weldevex.dyapi;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.DYTestSupport;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * INSTRUMENTATION_TEST mode runs the main looper on its own thread, so the SDK's posted work
 * proceeds while the test thread blocks in poll or waitFor.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYApiStartTest {

    /** Init, the two files kept and loaded, DY_READY_AND_UPDATED to handler and listener, and calls made before that run after. */
    @Test
    public void firstStartSendsInitAndReachesReadyAndUpdated() throws Exception {
        backend();
        BlockingQueue<DYExperimentsState> handled = new LinkedBlockingQueue<>();
        DYApi api = DYApi.getInstance();
        api.setContextAndInitialize(RuntimeEnvironment.getApplication(), "secret-1", handled::add);
        // Set after the start call but before ready, so the listener is still told the final
        // state.
        BlockingQueue<DYExperimentsState> heard = DYTestSupport.statesHeard();
        // Called before the SDK is ready; it returns true and the event is sent later, which the
        // last check waits for.
        assertTrue(api.trackEvent("early-event", new JSONObject().put("n", 1)));

        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, handled.poll(60, TimeUnit.SECONDS));
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, heard.poll(10, TimeUnit.SECONDS));
        assertEquals(StandInBackend.sectionOf("secret-1"), DYUserDataHandler.getInnerUserData().getSectionID());
        assertFalse(backend().getKept("/services/customer/init", userId()).isEmpty());
        assertTrue(new File(DYFilePaths.getScriptsFolder(), "mobileScript.bin").length() > 0);
        assertTrue(new File(DYFilePaths.getScriptsFolder(), "data.bin").length() > 0);
        // A value other than the default shows the loaded scripts answer smart variables.
        assertNotEquals("none", api.getSmartVariableValue("promo_text", "none"));
        waitFor("the early event at the backend",
                () -> backend().getKept("/services/events", userId()).toString().contains("early-event"));
    }
}
