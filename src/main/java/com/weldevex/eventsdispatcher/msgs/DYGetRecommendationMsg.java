/*
 * Request message for one widget's recommendations. It holds the caller's context, filters, paging
 * and listener. It is filled in two steps: the constructor fixes the request parameters, and
 * setWidget adds the widget definition before sending. When completeFunc runs, the message posts
 * itself back inside a DYRCOMResponseMsg, so handlers get the slots together with every original
 * parameter, including the listener.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;
import com.weldevex.state.DYState;
import com.weldevex.state.DYStateHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks for the recommendations of one widget. The widget's definition is set from the script
 * before sending, and the answer goes out as DY_RECOMMENDATION_RESPONSE.
 */
public class DYGetRecommendationMsg extends DYHttpBaseMsg {

    private final String mWidgetId;
    private final JSONObject mContext;
    private final ArrayList<DYRcomFilter> mFilters;
    private final boolean mItemsIdOnly;
    private final DYRecommendationListenerItf mListener;
    private final int mPageNumber;
    private final int mPageSize;
    private final JSONArray mRealTimeFilters;
    /**
     * The only mutable field. It is null until setWidget, and completeFunc adds expData to it in
     * place.
     */
    private JSONObject mWidget;

    public DYGetRecommendationMsg(String widgetId, JSONObject context, ArrayList<DYRcomFilter> filters,
                                  boolean itemsIdOnly, DYRecommendationListenerItf listener,
                                  int page, int pageSize, JSONArray realTimeFilters) {
        mWidgetId = widgetId;
        mContext = context;
        mFilters = filters;
        mItemsIdOnly = itemsIdOnly;
        mListener = listener;
        // Page number and size are stored as given, with no range check here.
        mPageNumber = page;
        mPageSize = pageSize;
        mRealTimeFilters = realTimeFilters;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    public JSONObject getContext() {
        return mContext;
    }

    public ArrayList<DYRcomFilter> getFilters() {
        return mFilters;
    }

    public boolean getItemsIdOnly() {
        return mItemsIdOnly;
    }

    public DYRecommendationListenerItf getListener() {
        return mListener;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public JSONArray getRealTimeFilters() {
        return mRealTimeFilters;
    }

    public JSONObject getWidget() {
        return mWidget;
    }

    public void setWidget(JSONObject widget) {
        mWidget = widget;
    }

    /**
     * The affinities last set by the app, as kept in state; null when none were set.
     */
    public String getAffinities() {
        // Read from the state on each call rather than at construction, so it gives the affinities
        // current at that moment.
        DYState state = DYStateHandler.getState();
        return state == null ? null : state.getAffinities();
    }

    /**
     * The answer belongs to the caller: its slots, null on failure, go out as
     * DY_RECOMMENDATION_RESPONSE. The answer's expData joins the widget, so rcom events carry it.
     */
    @Override
    public void completeFunc(DYHttpResponse response) {
        // An error, a null response or a null JSON body all lead to null slots.
        JSONObject json = response == null || response.isError() ? null : response.getResponseJson();
        // optJSONArray gives null when "slots" is missing or is not an array, so a malformed
        // answer also reports null.
        JSONArray slots = json == null ? null : json.optJSONArray("slots");
        // expData is added even when slots is null. putOpt stores nothing for a missing expData,
        // so an expData from an earlier answer stays in the widget.
        if (json != null && mWidget != null) {
            try {
                mWidget.putOpt("expData", json.optJSONObject("expData"));
            } catch (JSONException ignored) {
            }
        }
        // The result is posted as an event and not handed to mListener here; handlers of
        // DY_RECOMMENDATION_RESPONSE take the listener from the message.
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_RECOMMENDATION_RESPONSE, new DYRCOMResponseMsg(slots, this)));
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_GET_RECOMMENDATION;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
