/*
 * HTTP POST that asks for product activity data and reports back through a listener. The
 * constructor stores the query's skus, timeframe, funnel type and whether to include product data.
 * The request body is set afterwards through setRequestData, and getFullUrl aims the request at
 * the recommendation host instead of the usual path. When the response arrives, completeFunc hands
 * the JSON, or null on failure, to the listener.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYProductActivityDataListener;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the recommendation host for the activity data of some products. The request body comes
 * from the script (setRequestData) and the answer goes to the caller's listener.
 */
public class DYProductActivityDataMsg extends DYHttpBaseMsg {

    private final JSONArray mSkus;
    private final JSONArray mTimeframe;
    private final String mIncludeProductInterest;
    private final boolean mIncludeProductData;
    private final DYProductActivityDataListener mListener;
    /**
     * Null until setRequestData runs.
     */
    private JSONObject mRequestData;

    public DYProductActivityDataMsg(JSONArray skus, JSONArray durations, String funnelType,
                                    boolean fullData, DYProductActivityDataListener listener) {
        mSkus = skus;
        mTimeframe = durations;
        mIncludeProductInterest = funnelType;
        mIncludeProductData = fullData;
        mListener = listener;
    }

    /**
     * The base URL builder has no path for this type; the request goes to the recommendation host.
     */
    @Override
    public String getFullUrl() {
        // Settings are read on every call, so the URL follows whatever scheme and recommendation
        // host are current when the request is built.
        DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
        return DYStrUtils.buildStr(settings.getBackendScheme(), settings.getRcomHost(), "/productActivityData");
    }

    public JSONArray getSkus() {
        return mSkus;
    }

    public JSONArray getTimeframe() {
        return mTimeframe;
    }

    public String getIncludeProductInterest() {
        return mIncludeProductInterest;
    }

    public boolean isIncludeProductData() {
        return mIncludeProductData;
    }

    public JSONObject getRequestData() {
        return mRequestData;
    }

    public void setRequestData(JSONObject requestData) {
        mRequestData = requestData;
    }

    /**
     * Without a listener the result is dropped, so a caller that passes null gets no callback even
     * on success.
     */
    public void reportToListener(JSONObject result) {
        if (mListener != null) {
            mListener.onProductActivityDataResult(result);
        }
    }

    /**
     * A failed request reports null.
     */
    @Override
    public void completeFunc(DYHttpResponse response) {
        // A missing response and one flagged as an error both become null, so the listener can't
        // tell the two apart; otherwise it gets the response's JSON.
        reportToListener(response == null || response.isError() ? null : response.getResponseJson());
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_PRODUCT_ACTIVITY_DATA;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
