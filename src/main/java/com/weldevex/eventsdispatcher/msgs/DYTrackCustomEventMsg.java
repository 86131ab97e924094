/*
 * HTTP POST of type MSG_CUSTOM_EVENT for one named custom event, with its JSON properties and the
 * caller's DYTrackResult callback.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

public class DYTrackCustomEventMsg extends DYHttpBaseMsg {

    private final String mEventName;
    private final JSONObject mProps;

    public DYTrackCustomEventMsg(String eventName, JSONObject props, DYTrackResult completionHandler) {
        mEventName = eventName;
        mProps = props;
        mCompletionHandler = completionHandler;
    }

    public String getEventName() {
        return mEventName;
    }

    public JSONObject getProps() {
        return mProps;
    }

    /**
     * Narrows the inherited handler field; the constructor stores a DYTrackResult in it, which is
     * what makes the cast hold.
     */
    @Override
    public DYTrackResult getCompletionHandler() {
        return (DYTrackResult) mCompletionHandler;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_CUSTOM_EVENT;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
