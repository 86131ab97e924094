/*
 * Carries one smart-object tracking event as a POST HTTP message of type MSG_TRACK_SMART_OBJECT.
 * Unlike the action message, the JSON payload is not a constructor argument, so setSmartObjectData
 * must be called before the payload getters. The id, the type and the page-view snapshot from
 * DYJSHandler are fixed at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

public class DYTrackSmartObjMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    private JSONObject mSmartObjData;
    private String mSmartObjId;
    private String mType;
    private String mPageViewsNum;

    public DYTrackSmartObjMsg(String smartObjId, String msgType) {
        super();
        mSmartObjId = smartObjId;
        mType = msgType;

        String pageViewNum = DYJSHandler.getInstance().getSpv();
        // The snapshot is taken once here, and a null count falls back to "0".
        mPageViewsNum = pageViewNum != null ? pageViewNum : "0";
    }

    public void setSmartObjectData(JSONObject smartObjData) {
        // Replaces any earlier payload; every payload getter except getExpId dereferences it
        // directly, with no null check.
        mSmartObjData = smartObjData;
    }

    public String getSmartObjId() {
        return mSmartObjId;
    }

    public String getType() {
        return mType;
    }

    public String getExpId() {
        String expsId = null;
        try {
            // A null payload or a missing propsData throws inside the try, so the method returns
            // null.
            expsId = mSmartObjData.optJSONObject("propsData").optString("expId");
        } catch (Exception e) {

        }
        return expsId;
    }

    public String getPageViewsNum() {
        return mPageViewsNum;
    }

    public String getVerId() {
        return mSmartObjData.optString("verId");
    }

    public String getVarsToReport() {
        return mSmartObjData.optString("varIdsArr");
    }

    public String getExpVisitId() {
        return mSmartObjData.optString("expVisitId");
    }

    public String getMechanism() {
        return mSmartObjData.optString("mechanism");
    }

    public String getSubMechanisms() {
        return mSmartObjData.optString("subMechanisms");
    }

    public String getExpRi() { return mSmartObjData.optString("expRi"); }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_TRACK_SMART_OBJECT;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
