/*
 * Builds responses for a JSON-type message (a custom event) and for a file-download message to
 * show how isError is decided. For the JSON type, a 500 status, or a 200 whose body has an "error"
 * field, counts as an error, and that field becomes the reason. For the file type the body is kept
 * only as a string and never parsed. A response built from a thrown volley error is an error with
 * status 0 that keeps its message type.
 */
package com.weldevex.http;

import static com.weldevex.DYTestSupport.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.TimeoutError;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYHttpResponseTest {

    /**
     * Wraps the shared helper with no headers.
     */
    private static DYHttpResponse answer(DYHttpBaseMsg msg, int status, String body) {
        return response(msg, status, body, Collections.emptyMap());
    }

    @Test
    public void statusAndErrorFieldDecideFailureOnlyForJsonTypes() {
        DYHttpBaseMsg event = new DYTrackCustomEventMsg("e", null, null);
        DYHttpBaseMsg script = new DYDownloadFileMsg("https://x/s.js", DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS, "s.bin");

        assertFalse(answer(event, 200, "{\"ok\":1}").isError());
        // A 304 with an empty body is not an error, even though there is no JSON to parse.
        assertFalse(answer(event, 304, "").isError());
        assertTrue(answer(event, 500, "{}").isError());
        DYHttpResponse refused = answer(event, 200, "{\"error\":\"bad secret\"}");
        assertTrue(refused.isError());
        assertEquals("bad secret", refused.getErrorReason());

        // The same "error" body that fails an event is ignored for a script download.
        DYHttpResponse file = answer(script, 200, "{\"error\":\"not an error\"}");
        assertFalse(file.isError());
        assertNull(file.getResponseJson());
        assertEquals("{\"error\":\"not an error\"}", file.getResponseString());

        DYHttpResponse failed = new DYHttpResponse(new TimeoutError(), event, 10);
        assertTrue(failed.isError());
        // A timeout has no HTTP status, so the code reads 0.
        assertEquals(0, failed.getStatusCode());
        assertEquals(DYHttpBaseMsg.DYHttpMsgType.MSG_CUSTOM_EVENT, failed.getMsgType());
    }
}
