/*
 * A thin reader over one row's JSON. Every getter reads the object on each call, and the fields
 * inside originalEvent go through getOriginalEvent.
 */
package com.weldevex.ui.implhelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity log row: {"type", "show", "valid", "validationErrors": [...], "originalEvent":
 * {"eventName", "timestamp" (ms as a string), "eventProps", ...}}, built by the SDK or returned by
 * the backend's validateEvents call.
 */
public class DYRowData {

    private final JSONObject mData;

    public DYRowData(JSONObject data) {
        mData = data;
    }

    public String getName() {
        return getOriginalEvent().optString("eventName");
    }

    public String getType() {
        return mData.optString("type");
    }

    public String getTimeStamp() {
        return getOriginalEvent().optString("timestamp", "0");
    }

    public boolean getIsVerified() {
        // A missing flag reads as false.
        return mData.optBoolean("valid");
    }

    public boolean getShow() {
        return mData.optBoolean("show");
    }

    public JSONObject getOriginalEvent() {
        JSONObject original = mData.optJSONObject("originalEvent");
        // A missing originalEvent gives an empty object, so getName returns "" and getTimeStamp
        // returns "0" instead of failing.
        return (original != null) ? original : new JSONObject();
    }

    public JSONArray getValidationErrors() {
        // Unlike the other getters, this and getEventProps return null when the field is missing.
        return mData.optJSONArray("validationErrors");
    }

    public JSONObject getEventProps() {
        return getOriginalEvent().optJSONObject("eventProps");
    }

    /**
     * The row's JSON; the emailed activity log is the list of these.
     */
    @Override
    public String toString() {
        return mData.toString();
    }
}
