/*
 * A final pair that DYStateHandler fills when a recommendation reply arrives, kept in DYState per
 * widget id. The holder copies nothing: it holds the JSON objects it was given. A newer reply for
 * the same widget replaces the whole holder.
 */
package com.weldevex.state;

import org.json.JSONObject;

/**
 * The last recommendations received for one widget, with the page context they were asked for,
 * so clicks and impressions on them can be reported.
 */
public class DYRecommendationHolder {

    private final JSONObject mContext;
    private final JSONObject mRecommendations;

    public DYRecommendationHolder(JSONObject context, JSONObject recommendations) {
        mContext = context;
        mRecommendations = recommendations;
    }

    public JSONObject getContext() {
        return mContext;
    }

    /**
     * The widget as the script defined it, with the returned items under "slots".
     */
    public JSONObject getRecommendations() {
        return mRecommendations;
    }
}
