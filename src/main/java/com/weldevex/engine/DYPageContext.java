/*
 * Builds the JSON page context from a type string and a data array, both fixed at construction.
 */
package com.weldevex.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a page shows, sent with its page view: a type (for example "PRODUCT") and its data (for
 * example the SKUs).
 */
public class DYPageContext {

    private final String mType;
    private final JSONArray mData;

    public DYPageContext(String type, JSONArray data) {
        mType = type;
        // The array is kept by reference, so later changes to it show up in getContext.
        mData = data;
    }

    /**
     * {"type": type, "data": data}; a null part is left out.
     */
    public JSONObject getContext() {
        // A new object is built on each call.
        JSONObject context = new JSONObject();
        try {
            context.putOpt("type", mType);
            context.putOpt("data", mData);
        } catch (JSONException ignored) {
            // the keys are never null
        }
        return context;
    }
}
