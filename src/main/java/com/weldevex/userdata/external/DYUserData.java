/*
 * Collects user properties in one JSON object through chained set calls and hands them on as text.
 */
package com.weldevex.userdata.external;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's properties an app passes to setUserData, for example "email", "firstName",
 * "lastName", "age", "gender", and "externalUserID" for the app's own user id.
 */
public class DYUserData {

    private final JSONObject mProperties = new JSONObject();

    /**
     * Sets one property; a null value removes it.
     */
    public DYUserData set(String key, Object value) throws JSONException {
        // putOpt adds nothing for a null value, so the remove after it is what deletes a property
        // set earlier.
        mProperties.putOpt(key, value);
        if (value == null) {
            mProperties.remove(key);
        }
        return this;
    }

    /**
     * The properties as JSON text; empty when none is set.
     */
    public String getUserData() {
        return mProperties.length() == 0 ? "" : mProperties.toString();
    }
}
