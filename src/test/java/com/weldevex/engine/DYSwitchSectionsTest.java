/*
 * Checks what happens when setContextAndInitialize gets a second secret while the dispatcher's
 * thread is still busy. The test marks the old section with a storage item and a file in the
 * scripts folder, and holds the dispatcher through a state listener. It queues an event behind
 * that, switches secrets, and then lets the thread go. The switch must download again and report
 * DY_READY_AND_UPDATED for the new section, and keep the user id. The marker item and file must be
 * gone, and the queued event must never be sent, while a later event is sent.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.DYTestSupport;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** A second secret while initialized: the old section's queue, files, storage and keys go, the user stays. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSwitchSectionsTest {

    @Test
    public void secondSecretSwitchesSections() throws Exception {
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-3a"));
        String user = userId();
        // Both markers belong to the old section, and the switch must remove them.
        new DYJSStorageUtils().setItem("probe", "old section");
        File probe = new File(DYFilePaths.getScriptsFolder(), "probe.bin");
        // createNewFile returns false if the file already exists, so this also shows the scripts
        // folder held no file by this name.
        assertTrue(probe.createNewFile());

        // The listener, told the state on the dispatcher's thread, holds that thread while an event queues behind it.
        CountDownLatch held = new CountDownLatch(1);
        // Counted down only after the switch has been requested, so the queued event and the new
        // initialize wait behind the held thread.
        CountDownLatch release = new CountDownLatch(1);
        DYTestSupport.listenForStates(state -> {
            held.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The thread must be held before the event is queued. Otherwise the event could be sent
        // before the switch.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // What trackEvent's task queues.
        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_EVENT_CALLED,
                new DYTrackCustomEventMsg("dropped-event", null, null)));
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        // Made while the dispatcher is still held, so the switch arrives with the old section's
        // event already queued.
        DYApi.getInstance().setContextAndInitialize(RuntimeEnvironment.getApplication(), "secret-3b", states::add);
        release.countDown();

        // Had the old section's file modification values (DYFileName) stayed, its files would answer 304.
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, states.poll(60, TimeUnit.SECONDS));
        // The inner user data now names the new section.
        assertEquals(StandInBackend.sectionOf("secret-3b"), DYUserDataHandler.getInnerUserData().getSectionID());
        // Switching sections keeps the user id that the first section had.
        assertEquals(user, userId());
        assertNull(new DYJSStorageUtils().getItem("probe"));
        assertFalse(probe.exists());
        DYApi.getInstance().trackEvent("after-switch", null);
        waitFor("the event after the switch", () -> backend().getKept("/services/events", user).toString().contains("after-switch"));
        // Checked only after after-switch arrived, so an event sent earlier would already be kept.
        assertFalse(backend().getKept("/services/events", user).toString().contains("dropped-event"));
    }
}
