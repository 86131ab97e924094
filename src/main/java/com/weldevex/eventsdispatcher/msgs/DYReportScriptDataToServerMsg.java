/*
 * HTTP POST of type MSG_REPORT_DATA_TO_SERVER carrying a JSON object from the script.
 * DYMobileBridgeHandler builds it from the parsed string, so the payload is never null when it is
 * made there.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

/**
 * Data the script hands the SDK to report; its keys are added to the request payload.
 */
public class DYReportScriptDataToServerMsg extends DYHttpBaseMsg {

    private final JSONObject mPayload;

    public DYReportScriptDataToServerMsg(JSONObject payload) {
        mPayload = payload;
    }

    public JSONObject getPayload() {
        return mPayload;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_REPORT_DATA_TO_SERVER;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
