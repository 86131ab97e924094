/*
 * HTTP message that sends the user's consent choice: it reports itself as MSG_OPT_CONSENT, goes
 * out as a POST, and keeps the DYOptConsent value it was built with for the request to read.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;
import com.weldevex.state.DYOptConsent;

public class DYOptConsentMsg extends DYHttpBaseMsg {

    private final DYOptConsent mConsent;

    public DYOptConsentMsg(DYOptConsent consent) {
        mConsent = consent;
    }

    public DYOptConsent getConsent() {
        return mConsent;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_OPT_CONSENT;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
