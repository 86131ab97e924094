/*
 * Sets a 2 s settings refresh and a script file on the backend, then follows the states the
 * listener reports. These are ready-and-updated after init, ready-no-update-needed once a timer
 * check finds the files unchanged, and ready-and-updated again after the script changes. The test
 * also checks that the interval is applied and persisted in default shared preferences, and that
 * the changed script answers getSmartVariableValue.
 */
package com.weldevex.settings;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.statesHeard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The backend's settings are applied and kept; the files timer asks again and loads a changed script. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYSettingsRefreshTest {

    @Test
    public void settingsAreKeptAndTheFilesTimerLoadsAChangedScript() throws Exception {
        // Given as a string, the form in which it is read back and stored; set before initialize
        // so the first answer carries it.
        backend().putSetting("refreshSettingsIntervalInSeconds", "2");
        backend().setFile("patch.js", "var PATCHED = false;");
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-7"));
        BlockingQueue<DYExperimentsState> heard = statesHeard();
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, heard.poll(5, TimeUnit.SECONDS));

        // The settings come back with the first batch; the timer then asks every 2 s, and the kept files are current (304).
        assertEquals(DYExperimentsState.DY_READY_NO_UPDATE_NEEDED, heard.poll(60, TimeUnit.SECONDS));
        assertEquals("2", DYSettingsHandler.getSettings().getRefreshSettingsIntervalInSeconds());
        // Searches the raw stored JSON text, so the value must be kept as the string "2".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("DYSettings", "").contains("\"refreshSettingsIntervalInSeconds\":\"2\""));

        // Only the file content changes; the next timer check must see it as new and report an
        // update within the 60 s poll.
        backend().setFile("patch.js", "function getDynamicVariableValue(name) { return JSON.stringify('patched ' + name); }");
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, heard.poll(60, TimeUnit.SECONDS));
        // The new script returns "patched " plus the variable name, so the default "none" is not
        // used.
        assertEquals("patched promo_text", DYApi.getInstance().getSmartVariableValue("promo_text", "none"));
    }
}
