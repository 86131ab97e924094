/*
 * HTTP message for one page view, sent as a POST with type MSG_PAGE_VIEW; it keeps the page's
 * unique id, its JSON context and the caller's DYTrackResult callback.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

public class DYPageViewEventMsg extends DYHttpBaseMsg {

    private final String mUniqueID;
    private final JSONObject mContext;

    public DYPageViewEventMsg(String uniqueID, JSONObject context, DYTrackResult completionHandler) {
        mUniqueID = uniqueID;
        mContext = context;
        mCompletionHandler = completionHandler;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public JSONObject getContext() {
        return mContext;
    }

    /**
     * Narrows the inherited handler field to DYTrackResult; the constructor is what stores a
     * DYTrackResult there.
     */
    @Override
    public DYTrackResult getCompletionHandler() {
        return (DYTrackResult) mCompletionHandler;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_PAGE_VIEW;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
