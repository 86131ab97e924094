/*
 * HTTP POST of type MSG_TRACK_RCOM for a recommendation event. It keeps the page context, the
 * widget id, the widget's recommendation JSON, the event type and the affected skus. getFeedId
 * reads the feed from that JSON, and getEventsFromWIMP builds the single event used for a widget
 * impression.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recommendation event (PCLICK, PRIMP or WIMP) on the items of a widget whose recommendations
 * are held in state.
 */
public class DYTrackRcomEvent extends DYHttpBaseMsg {

    private final JSONObject mContext;
    private final String mWidgetId;
    private final JSONObject mRecommendations;
    private final String mType;
    private final String[] mSkus;

    public DYTrackRcomEvent(JSONObject context, String widgetId, JSONObject recommendations,
                            String type, String[] skus) {
        mContext = context;
        mWidgetId = widgetId;
        mRecommendations = recommendations;
        mType = type;
        mSkus = skus;
    }

    public JSONObject getContext() {
        return mContext;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    public JSONObject getRecommendations() {
        return mRecommendations;
    }

    public String getType() {
        return mType;
    }

    public String[] getSkus() {
        return mSkus;
    }

    /**
     * The widget's feed, as its definition names it; 0 when missing.
     */
    public int getFeedId() {
        // A feedId that can't be read as a number also gives 0.
        return mRecommendations.optInt("feedId");
    }

    /**
     * A widget impression is one event for the whole widget.
     */
    public JSONArray getEventsFromWIMP() {
        JSONArray events = new JSONArray();
        try {
            // A type of "WIMP" yields [{"type":"WIMP"}]: one entry with no skus. put with a String
            // value doesn't throw here, so the catch only satisfies the checked exception.
            events.put(new JSONObject().put("type", mType));
        } catch (JSONException ignored) {
        }
        return events;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_TRACK_RCOM;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
