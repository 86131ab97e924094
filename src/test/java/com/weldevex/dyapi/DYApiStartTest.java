package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYApiStartTest {

    @Test
    public void firstStartSendsInitAndReachesReadyAndUpdated() throws Exception {
        StandInBackend backend = StandInBackend.start();
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        DYApi.getInstance().setContextAndInitialize(RuntimeEnvironment.getApplication(), "secret-1", states::add);

        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, states.poll(60, TimeUnit.SECONDS));
        String uid = DYUserDataHandler.getInnerUserData().getUserID();
        assertEquals(StandInBackend.sectionOf("secret-1"), DYUserDataHandler.getInnerUserData().getSectionID());
        assertFalse(backend.getKept("/services/customer/init", uid).isEmpty());
    }
}
