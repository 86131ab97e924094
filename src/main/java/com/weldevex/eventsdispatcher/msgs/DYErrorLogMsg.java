/*
 * Builds, at construction, a JSON error report with the message and, when a throwable is given,
 * its text and full stack trace. The report is sent by POST.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.util.Log;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK failure reported to the server's error log.
 */
public class DYErrorLogMsg extends DYHttpBaseMsg {

    private final JSONObject mJsonError = new JSONObject();

    public DYErrorLogMsg(Throwable throwable, String message) {
        try {
            // In org.json, put with a null value removes the key, so a null message leaves the
            // report without "message".
            mJsonError.put("message", message);
            if (throwable != null) {
                mJsonError.put("exception", throwable.toString());
                mJsonError.put("stackTrace", Log.getStackTraceString(throwable));
            }
        } catch (JSONException ignored) {
        }
    }

    public JSONObject getJsonError() {
        return mJsonError;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_ERROR_LOG;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
