/*
 * Callback through which a recommendation request reports its result for one widget id.
 */
package com.weldevex.engine;

import org.json.JSONArray;

/**
 * Gets the recommended slots of a widget; slots are null when none could be fetched.
 */
public interface DYRecommendationListenerItf {
    void onRecommendationResult(JSONArray slots, String widgetId);
}
