/*
 * GET request for a single file, whose message type is chosen for each instance rather than fixed
 * by the class.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

/**
 * Fetches one script or data file from its own URL; the file name keys its stored modification
 * value.
 */
public class DYDownloadFileMsg extends DYHttpBaseMsg {

    /**
     * Returned unchanged by getMsgType, so one class serves every download type.
     */
    private final DYHttpMsgType mMsgType;
    private final String mName;

    public DYDownloadFileMsg(String url, DYHttpMsgType msgType, String fileName) {
        mFullUrl = url;
        mMsgType = msgType;
        mName = fileName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.GET;
    }
}
