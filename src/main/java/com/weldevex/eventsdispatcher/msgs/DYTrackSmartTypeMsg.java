/*
 * Smart type tracking message whose HTTP message type is chosen per instance. The smart-object
 * constructor keeps the data holder and leaves the tracking data to setSmartTypeData later. The
 * smart-action constructor sets that data right away and leaves the holder null.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyjshandler.DYSmartObjDataHolder;

import org.json.JSONObject;

/**
 * Tracks an impression ("imp") or click ("c") of a smart object or a smart action. The
 * log-variation data comes with a smart action, and is set later for a smart object.
 */
public class DYTrackSmartTypeMsg extends DYTrackSmartObjMsg {

    private final DYHttpMsgType mMsgType;
    private DYSmartObjDataHolder mSmartObjDataHolder;

    public DYTrackSmartTypeMsg(String smartObjId, DYSmartObjDataHolder holder, String type, DYHttpMsgType msgType) {
        super(smartObjId, type);
        mSmartObjDataHolder = holder;
        mMsgType = msgType;
    }

    public DYTrackSmartTypeMsg(String smartActionId, JSONObject smartActionData, String type, DYHttpMsgType msgType) {
        super(smartActionId, type);
        setSmartObjectData(smartActionData);
        mMsgType = msgType;
    }

    /**
     * Passes the data to the inherited setter; this is how a smart object gets its data after
     * construction.
     */
    public void setSmartTypeData(JSONObject data) {
        setSmartObjectData(data);
    }

    /**
     * Null for a smart action.
     */
    public DYSmartObjDataHolder getSmartObjDataHolder() {
        return mSmartObjDataHolder;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }
}
