/*
 * HTTP POST of type MSG_USER_IDENTIFIER built from user data given as a JSON string. The
 * constructor parses the string once, and getExternalUserID reads the "externalUserID" key from
 * the parsed object.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's properties as the app set them (DYUserData.getUserData). The app's own id for the
 * user, when given, is the "externalUserID" property.
 */
public class DYSetUserDataEventMsg extends DYHttpBaseMsg {

    private JSONObject mUserData;

    public DYSetUserDataEventMsg(String userData) {
        try {
            // Parsing happens once here, so every reader sees the same object; for example
            // '{"externalUserID":"u1"}' makes getExternalUserID() return "u1".
            mUserData = new JSONObject(userData);
        } catch (JSONException e) {
            // Unreadable data leaves the properties null.
            DYLogger.e(e, "Failed to parse user data err=", e.getMessage());
        }
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    /**
     * Null when no external id was set.
     */
    public String getExternalUserID() {
        // The null fallback keeps a missing key from coming back as an empty string.
        return mUserData == null ? null : mUserData.optString("externalUserID", null);
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_USER_IDENTIFIER;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }
}
