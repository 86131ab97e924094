/*
 * HTTP message sent by POST to an app-chosen URL with extra parameters, given either as string
 * pairs or as a JSON object.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A request to a given URL whose parameters are added to the usual payload. A null URL leaves the
 * URL to the message type.
 */
public class DYCustomHttpMsg extends DYHttpBaseMsg {

    /**
     * Only one of mParams and mParamsJson is set, depending on the constructor; the other stays
     * null.
     */
    private HashMap<String, String> mParams;
    private JSONObject mParamsJson;

    public DYCustomHttpMsg(String url, HashMap<String, String> params) {
        mFullUrl = url;
        mParams = params;
    }

    public DYCustomHttpMsg(String url, JSONObject params) {
        mFullUrl = url;
        mParamsJson = params;
    }

    public HashMap<String, String> getParams() {
        return mParams;
    }

    public JSONObject getParamsJson() {
        return mParamsJson;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_CUSTOM_MSG;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
