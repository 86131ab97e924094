/*
 * Wrapper that carries one DYListenerItf through the event dispatcher.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.listener.itf.DYListenerItf;

/**
 * The app's listener, as set through the API.
 */
public class DYDelegetaSetEventMsg {

    private final DYListenerItf mListener;

    public DYDelegetaSetEventMsg(DYListenerItf listener) {
        mListener = listener;
    }

    public DYListenerItf getListener() {
        return mListener;
    }
}
