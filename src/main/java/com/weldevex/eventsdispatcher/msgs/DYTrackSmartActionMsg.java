/*
 * Carries one smart-action tracking event as a POST HTTP message of type MSG_TRACK_SMART_ACTION.
 * The constructor takes the id, type and JSON payload, and takes a snapshot of the current
 * page-view count from DYJSHandler at creation time. The getters then read the report fields out
 * of that payload each time they are called.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONObject;

public class DYTrackSmartActionMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    private JSONObject mSmartActionData;
    private String mSmartActionId;
    private String mType;
    private String mPageViewsNum;

    public DYTrackSmartActionMsg(String smartActionId, JSONObject smartActionData, String msgType) {
        super();
        mType = msgType;
        mSmartActionId = smartActionId;
        mSmartActionData = smartActionData;
        String pageViewNum = DYJSHandler.getInstance().getSpv();
        // A null count from the handler is reported as "0" rather than left null.
        mPageViewsNum = pageViewNum != null ? pageViewNum : "0";
    }

    public String getSmartActionId() {
        return mSmartActionId;
    }

    public String getType() {
        return mType;
    }

    public String getExpId() {
        String expsId = null;
         try {
             // If propsData is absent, optJSONObject yields null and the chained call throws; the
             // catch turns that into a null result instead of an exception.
             expsId = mSmartActionData.optJSONObject("propsData").optString("expId");
          } catch (Exception e) {

          }
        return expsId;
    }

    public String getPageViewsNum() {
        return mPageViewsNum;
    }

    public String getVerId() {
        // optString returns an empty string when the key is absent, and so do the payload getters
        // below.
        return mSmartActionData.optString("verId");
    }

    public String getVarsToReport() {
        return mSmartActionData.optString("varIdsArr");
    }

    public String getExpVisitId() {
        return mSmartActionData.optString("expVisitId");
    }

    public String getMechanism() {
        return mSmartActionData.optString("mechanism");
    }

    public String getSubMechanisms() {
        return mSmartActionData.optString("subMechanisms");
    }

    public String getExpRi() { return mSmartActionData.optString("expRi"); }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_TRACK_SMART_ACTION;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
