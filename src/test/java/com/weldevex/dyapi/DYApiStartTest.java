package com.weldevex.dyapi;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYApiStartTest {

    @Test
    public void firstStartSendsInitAndReachesReadyAndUpdated() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-1"));
        assertEquals(StandInBackend.sectionOf("secret-1"), DYUserDataHandler.getInnerUserData().getSectionID());
        assertFalse(backend().getKept("/services/customer/init", userId()).isEmpty());
    }
}
