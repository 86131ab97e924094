/*
 * Builds each call by copying the caller's JSON, adding the session key and value, and posting it
 * to the rest host's implHelper path for the call type. All instances share one lazily started
 * Volley queue with no cache and a single network thread, so calls go out one after another.
 */
package com.weldevex.ui.implhelper;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.http.volley.Request;
import com.weldevex.http.volley.RequestQueue;
import com.weldevex.http.volley.Response;
import com.weldevex.http.volley.VolleyError;
import com.weldevex.http.volley.toolbox.BasicNetwork;
import com.weldevex.http.volley.toolbox.HurlStack;
import com.weldevex.http.volley.toolbox.NoCache;
import com.weldevex.http.volley.toolbox.StringRequest;
import com.weldevex.settings.DYSettingsHandler;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the implementation helper's calls to the backend. The handler gets the response body, or
 * null when the call fails; Volley delivers both on the main looper.
 */
public class DYImplHelperNetwork {

    private static RequestQueue sRequestQueue;
    private String mSessionKey;
    private String mSessionValue;

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setSessionValue(String sessionValue) {
        mSessionValue = sessionValue;
    }

    public void getData(JSONObject data, DY_CALL_TYPE callType, final DYStringParamHandler handler) {
        final JSONObject body;
        try {
            // Works on a copy, so the session fields never appear in the caller's object. putOpt
            // skips a null session key or value.
            body = (data != null) ? new JSONObject(data.toString()) : new JSONObject();
            body.putOpt("sessionKey", mSessionKey);
            body.putOpt("sessionValue", mSessionValue);
        } catch (JSONException e) {
            DYLogger.w("implHelper body failed: ", e);
            // Here the handler is called at once on the calling thread, not through Volley.
            handler.onEnd(null);
            return;
        }
        // The URL is scheme + rest host + "/services/implHelper/" + the call type's path, taken
        // from the settings of the last handler created.
        String url = DYSettingsHandler.getSettings().getBackendScheme() + DYSettingsHandler.getSettings().getRestHost()
                + "/services/implHelper/" + callType.getPath();
        DYLogger.d("implHelper call: ", url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onEnd(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DYLogger.w("implHelper call failed: ", error);
                handler.onEnd(null);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Serialised when Volley asks for the body, from the copy made above.
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        getQueue().add(request);
    }

    private static synchronized RequestQueue getQueue() {
        if (sRequestQueue == null) {
            // With one network thread and NoCache, requests run in the order added and nothing is
            // reused from earlier responses.
            sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
            sRequestQueue.start();
        }
        return sRequestQueue;
    }
}
