/*
 * Checks that a state listener set after the SDK is ready is told the current state at once,
 * without waiting for another change.
 */
package com.weldevex.listener;

import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.statesHeard;
import static org.junit.Assert.assertEquals;

import com.weldevex.state.DYExperimentsState;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYListenerSetTest {

    @Test
    public void listenerSetAfterReadyIsToldTheStateAtOnce() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-5"));
        // A null from the 5 s timeout fails the comparison.
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, statesHeard().poll(5, TimeUnit.SECONDS));
    }
}
