/*
 * POST message whose type comes from the caller, so one class covers several kinds of event batch.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

/**
 * Carries a batch of events; the type picks the address the batch goes to.
 */
public class DYEventsMsg extends DYHttpBaseMsg {

    private final DYHttpMsgType mMsgType;

    public DYEventsMsg(DYHttpMsgType msgType) {
        mMsgType = msgType;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
