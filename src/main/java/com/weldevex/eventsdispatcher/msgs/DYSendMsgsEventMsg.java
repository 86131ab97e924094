/*
 * Holds the caller's own deque, not a copy, so anything that later drains it or adds to it is seen
 * through getMsgs too.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;

import java.util.ArrayDeque;

/**
 * The messages just handed to the server.
 */
public class DYSendMsgsEventMsg {

    private final ArrayDeque<DYHttpBaseMsg> mMsgs;

    public DYSendMsgsEventMsg(ArrayDeque<DYHttpBaseMsg> msgs) {
        mMsgs = msgs;
    }

    public ArrayDeque<DYHttpBaseMsg> getMsgs() {
        return mMsgs;
    }
}
