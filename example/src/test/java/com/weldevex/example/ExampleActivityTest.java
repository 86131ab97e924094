/*
 * Robolectric test that starts the example activity on the main looper and then polls from the
 * test thread. It waits first until the activity exists, then until the "audiences:" line appears,
 * which is the last line the example's chain prints. Both waits share one 60-second deadline. It
 * then checks that the SDK reported DY_READY_AND_UPDATED and that aud_purchasers came back among
 * the audiences.
 */
package com.weldevex.example;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.weldevex.stubs.StandInBackend;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Runs the example app under Robolectric against the stand-in backend; its lines go to the console. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleActivityTest {

    @Test
    public void examplePrintsWhatTheSdkGotFromTheBackend() throws Exception {
        StandInBackend.start();
        // The main looper runs on a thread of its own, as on a device: the activity is started there.
        AtomicReference<ExampleActivity> started = new AtomicReference<>();
        // The test thread cannot build the activity itself, so the built activity is passed back
        // through an AtomicReference. That reference also makes it visible to the polling thread.
        new Handler(Looper.getMainLooper()).post(
                () -> started.set(Robolectric.buildActivity(ExampleActivity.class).setup().get()));
        long end = System.currentTimeMillis() + 60_000;
        while (started.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        ExampleActivity activity = started.get();
        while (!activity.getOutput().contains("audiences:") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Only the accumulated output is checked, so the order in which callbacks arrived does not
        // matter.
        assertTrue(activity.getOutput().contains("experiments state: DY_READY_AND_UPDATED"));
        assertTrue(activity.getOutput().contains("aud_purchasers"));
    }
}
