/*
 * Feeds download responses and a consent event to DYStateHandler, then builds new handlers to
 * check what state lasts. A script answered 200 is written with its Last-Modified as its
 * modification value. A data file takes its value from the body's hashedExps field. A 304 leaves
 * both file and value as they were. Opt-out consent survives a new handler. A later 200 without
 * Last-Modified rewrites the script and clears its value.
 */
package com.weldevex.state;

import static com.weldevex.DYTestSupport.engineContext;
import static com.weldevex.DYTestSupport.responseEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.http.messages.DYHttpBaseMsg.DYHttpMsgType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYStateRulesTest {

    /**
     * An HTTP date, compared only as text.
     */
    private static final String DATE = "Mon, 01 Jan 2024 00:00:00 GMT";

    private static String read(String name) throws Exception {
        // Reads a downloaded file back from the scripts folder under the name given to its
        // download message, decoded as UTF-8.
        return new String(Files.readAllBytes(new File(DYFilePaths.getScriptsFolder(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesKeepTheirModificationValuesAndConsentLastsToTheNextStart() throws Exception {
        engineContext();
        DYStateHandler handler = new DYStateHandler();
        DYDownloadFileMsg script = new DYDownloadFileMsg("https://x/s.js", DYHttpMsgType.MSG_GET_SCRIPTS, "s.bin");
        DYDownloadFileMsg data = new DYDownloadFileMsg("https://x/d.json", DYHttpMsgType.MSG_GET_DATA, "d.bin");
        handler.onEvent(responseEvent(script, 200, "var v = 1;", Collections.singletonMap("Last-Modified", DATE)));
        handler.onEvent(responseEvent(data, 200, "{\"hashedExps\":\"h1\"}", Collections.emptyMap()));
        // The 304 has an empty body, yet the file keeps "var v = 1;", as the next assert shows.
        handler.onEvent(responseEvent(script, 304, "", Collections.emptyMap()));
        handler.onEvent(new DYEventMsgHolder(DYEvents.DY_OPT_CONSENT, new DYOptConsentMsg(DYOptConsent.OPT_OUT)));
        assertEquals("var v = 1;", read("s.bin"));

        // The handler is built for the next start. The static getState is read after it, so the
        // values checked are those kept across that start.
        new DYStateHandler();
        assertEquals(DATE, DYStateHandler.getState().getFileModification("s.bin"));
        assertEquals("h1", DYStateHandler.getState().getFileModification("d.bin"));
        assertEquals(DYOptConsent.OPT_OUT, DYStateHandler.getState().getOptConsent());

        handler.onEvent(responseEvent(script, 200, "var v = 2;", Collections.emptyMap()));
        assertEquals("var v = 2;", read("s.bin"));
        new DYStateHandler();
        // null: the 200 without a Last-Modified header dropped the stored value.
        assertNull(DYStateHandler.getState().getFileModification("s.bin"));
    }
}
