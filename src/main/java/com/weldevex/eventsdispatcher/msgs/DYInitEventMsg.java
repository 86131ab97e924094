/*
 * POST message for the init call, carrying the caller's completion handler in the inherited
 * mCompletionHandler field.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

/**
 * The init request; its completion handler gets the experiments state once they are ready.
 */
public class DYInitEventMsg extends DYHttpBaseMsg {

    public DYInitEventMsg(DYSetSecretResult completionHandler) {
        // Stored without a null check, so a null handler is accepted.
        mCompletionHandler = completionHandler;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_INIT;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
