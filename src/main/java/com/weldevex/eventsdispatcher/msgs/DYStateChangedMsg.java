/*
 * Immutable state change event: the SDK state object, the kind of change that occurred, and any
 * JSON details, all set at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYState;

import org.json.JSONObject;

/**
 * A change of the SDK's state: the init outcome, or the developer mode connection and its updates.
 */
public class DYStateChangedMsg {

    /**
     * INIT_STATE carries the init outcome; the three DEV_MODE values mark a developer mode
     * connection, an update to it, and its end.
     */
    public enum DYStateEnum {
        INIT_STATE,
        DEV_MODE_CONNECTED,
        DEV_MODE_UPDATED,
        DEV_MODE_DISCONNECTED
    }

    private final DYState mState;
    private final DYStateEnum mStateEnum;
    private final JSONObject mChangeData;

    public DYStateChangedMsg(DYState state, DYStateEnum stateEnum, JSONObject changeData) {
        mState = state;
        mStateEnum = stateEnum;
        mChangeData = changeData;
    }

    public DYState getState() {
        return mState;
    }

    public DYStateEnum getStateEnum() {
        return mStateEnum;
    }

    public JSONObject getChangeData() {
        return mChangeData;
    }
}
