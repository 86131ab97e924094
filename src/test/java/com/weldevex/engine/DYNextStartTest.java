/*
 * Plays three app starts over the same kept files, preferences and user id. The first start
 * downloads and reports DY_READY_AND_UPDATED. The second finds its files current, reports
 * DY_READY_NO_UPDATE_NEEDED and keeps the same user id. After the backend is stopped, the third
 * start reports DY_READY_LOCAL_CACHE through its listener, and a smart variable still resolves
 * from the kept files.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The app's next start: a new engine over the files, preferences and user id the first start kept. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYNextStartTest {

    @Test
    public void keptFilesAreUpToDateOrLoadWhenTheBackendFails() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-2"));
        String user = userId();

        // Same secret and unchanged backend files, so nothing should be downloaded again.
        assertEquals(DYExperimentsState.DY_READY_NO_UPDATE_NEEDED, initialize("secret-2"));
        assertEquals(user, userId());

        backend().stop();
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        // Called directly rather than through initialize so the state is read from the listener.
        // The 60-second poll allows for the failed backend calls to finish.
        DYApi.getInstance().setContextAndInitialize(RuntimeEnvironment.getApplication(), "secret-2", states::add);
        assertEquals(DYExperimentsState.DY_READY_LOCAL_CACHE, states.poll(60, TimeUnit.SECONDS));
        // Getting something other than the default shows the cached script and data were loaded,
        // not just that a state was reported.
        assertNotEquals("none", DYApi.getInstance().getSmartVariableValue("promo_text", "none"));
    }
}
