/*
 * Callback interface for a request for product activity data.
 */
package com.weldevex.engine;

import org.json.JSONObject;

/**
 * Gets the product activity data asked for; null when there is none.
 */
public interface DYProductActivityDataListener {
    void onProductActivityDataResult(JSONObject data);
}
