/*
 * Simulates a device shake on a resumed activity and checks that it shows a colored toast and
 * sends a startDevMode request carrying the section and user ids. An accelerometer is added before
 * initialize, and the activity is resumed before the shake.
 */
package com.weldevex.gestures;

import static com.weldevex.DYTestSupport.addAccelerometer;
import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.resumeActivity;
import static com.weldevex.DYTestSupport.shake;
import static com.weldevex.DYTestSupport.userId;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.weldevex.stubs.StandInBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYPreviewGestureTest {

    @Test
    public void shakeShowsPreviewLineAndStartsDevModeWithUserData() throws Exception {
        addAccelerometer();
        initialize("secret-gesture");
        resumeActivity();
        shake();

        waitFor("the preview line", () -> ShadowToast.getLatestToast() != null);
        // The toast view's background is cast to ColorDrawable, so any other drawable throws
        // ClassCastException here.
        assertEquals(Color.parseColor("#61D1FF"), ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
        waitFor("startDevMode", () -> !backend().getKept("startDevMode", userId()).isEmpty());
        // Only the first kept request is checked.
        JSONObject sent = backend().getKept("startDevMode", userId()).get(0);
        assertEquals(StandInBackend.sectionOf("secret-gesture"), sent.getString("sectionID"));
        assertEquals(userId(), sent.getString("userID"));
    }
}
