/*
 * Builds the settings from three JSON layers and serves every getter from the merged result. apply
 * is the one place the layers are combined. It folds a server reply into the accumulated server
 * layer and rebuilds mValues from defaults, server and local layers. For server data only, it also
 * writes the server layer to preferences. The constructor replays the kept server layer, and
 * onEvent asks for settings after a successful init and applies the reply. Server values therefore
 * last across launches, while hosts the app chose last only for the process.
 */
package com.weldevex.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYSettingsMsg;
import com.weldevex.http.DYHttpResponse;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the settings: the defaults below, overlaid by what the server last sent (kept in the
 * preferences under DYSettings), overlaid by the hosts the app chose. Keys are the getter names
 * without "get", e.g. "eventsAddress"; "automationUrls" optionally holds script URLs that
 * replace the init response's scriptsURL.
 */
public class DYSettingsHandler extends DYAbstractEventsDispatcher implements DYSettingsGetterItf {

    private static final String PREFS_KEY = "DYSettings";
    /**
     * Every getter's key has a value here, so before any server reply the getters return these
     * instead of the opt fallbacks ("", 0, false).
     */
    private static final String DEFAULTS = "{"
            + "\"backendScheme\":\"https://\",\"restHost\":\"rest.weldevex.com\",\"rcomHost\":\"rcom.weldevex.com\","
            + "\"eventsAddress\":\"/services/events\",\"identifyUserAddress\":\"/services/identify\","
            + "\"settingsAddress\":\"/services/settings\",\"errorLogAddress\":\"/services/errorLog\","
            + "\"logVariationAddress\":\"/services/logVariation\",\"rcomEventAddress\":\"/services/rcomEvent\","
            + "\"recommendationAddress\":\"/services/recommend\",\"optConsentAddress\":\"/services/consent\","
            + "\"dynamicVarAddress\":\"/services/dynamicVar\",\"maxQueueSize\":10,\"maxMsgToFlush\":20,"
            + "\"sendMsgsIntervalSec\":\"10\",\"refreshSettingsIntervalInSeconds\":\"3600\",\"autoSendPageViews\":false,"
            + "\"messageDelayTolerance\":86400,\"useLocation\":\"0\","
            + "\"mobileConnectorHost\":\"mobile-connector.weldevex.com\",\"mobileConnectorWebSocketPort\":54040}";

    private static volatile DYSettingsHandler sSettings;
    private static volatile boolean sForceWriteLogToFile = false;

    private final SharedPreferences mPrefs;
    /**
     * Holds every key the server has sent, accumulated over replies, so a later reply that leaves
     * out a key keeps the older value.
     */
    private JSONObject mFromServer = new JSONObject();
    /**
     * Values the app set through the update methods. They are merged last, so they win over
     * defaults and server, and they are never written to preferences.
     */
    private final JSONObject mLocal = new JSONObject();
    /** Replaced whole on each change, so readers on other threads see one consistent set. */
    private volatile JSONObject mValues;

    public DYSettingsHandler() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(DYEngine.getContext());
        JSONObject kept = null;
        try {
            String str = mPrefs.getString(PREFS_KEY, null);
            kept = str == null ? null : new JSONObject(str);
        } catch (JSONException e) {
            DYLogger.e(e, "Kept settings unreadable");
        }
        // An absent or unreadable kept copy leaves kept null, so the handler starts from the
        // defaults alone.
        apply(kept, false);
        // Published only after mValues is built, so other threads never get a handler without
        // values.
        sSettings = this;
    }

    /**
     * The settings of the last handler made, or null before the first one.
     */
    public static DYSettingsGetterItf getSettings() {
        return sSettings;
    }

    public static JSONObject getAutomationUrlsJson() {
        // Read once into a local, so the null check and the lookup use the same instance.
        DYSettingsHandler settings = sSettings;
        return settings == null ? null : settings.mValues.optJSONObject("automationUrls");
    }

    public static boolean useAutomationUrls() {
        JSONObject urls = getAutomationUrlsJson();
        // An empty object counts as no automation URLs, so init's own scriptsURL is used.
        return urls != null && urls.length() > 0;
    }

    /**
     * Turns the developer log on for the rest of the process (dev mode connected).
     */
    public static void setForceWriteLogToFile() {
        sForceWriteLogToFile = true;
    }

    public static boolean isForceWriteLogToFile() {
        return sForceWriteLogToFile;
    }

    public void updateRestHost(String restHost) {
        putLocal("restHost", restHost);
    }

    public void updateMobileConnectorHost(String host, int port) {
        putLocal("mobileConnectorHost", host);
        putLocal("mobileConnectorWebSocketPort", port);
    }

    private synchronized void putLocal(String key, Object value) {
        try {
            // Putting a null value removes the key, so passing a null host brings the server or
            // default value back.
            mLocal.put(key, value);
        } catch (JSONException e) {
            DYLogger.e(e, "Failed to set ", key);
        }
        // Rebuilds mValues without touching the server layer or the preferences.
        apply(null, false);
    }

    /**
     * Synchronized with putLocal so two rebuilds never interleave. Both results are built on new
     * objects and assigned whole. Example: with the default maxQueueSize of 10 and a server reply
     * of 25, mValues holds 25. A host set through updateRestHost wins over a server restHost.
     */
    private synchronized void apply(JSONObject fromServer, boolean keep) {
        try {
            // Works on a copy of mFromServer, so a failed merge leaves the previous server layer
            // as it was.
            mFromServer = merge(merge(new JSONObject(), mFromServer), fromServer);
            mValues = merge(merge(new JSONObject(DEFAULTS), mFromServer), mLocal);
            if (keep) {
                // Only the server layer is kept; on the next launch the constructor passes it back
                // in as fromServer.
                mPrefs.edit().putString(PREFS_KEY, mFromServer.toString()).apply();
            }
        } catch (JSONException e) {
            DYLogger.e(e, "Failed to apply settings");
        }
    }

    /**
     * Copies each top-level key of from into into, replacing any value already there. Nested
     * objects are shared rather than merged, and a null from changes nothing.
     */
    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        if (from != null) {
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    @Override
    public String getName() {
        return "DYSettingsHandler";
    }

    /**
     * Settings are asked for once init succeeded (user and section known), and applied when
     * they come back; DYMsgQueueHandler, registered later, then restarts its timer with them.
     */
    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        if (eventMsg.getEventType() != DYEvents.DY_ON_SERVER_RESPONSE) {
            return;
        }
        DYHttpResponse response = eventMsg.getDYServerResponseEventMsg().getHttpResponse();
        // Failed replies and replies without a type are ignored, so a failed settings request
        // leaves the current values in place.
        if (response == null || response.isError() || response.getMsgType() == null) {
            return;
        }
        switch (response.getMsgType()) {
            case MSG_INIT:
                // The settings request is handed to the dispatcher as an outgoing message rather
                // than sent from here; its reply is handled as MSG_SETTINGS below.
                mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SEND_MSGS_TO_SERVER, new DYSettingsMsg()));
                break;
            case MSG_SETTINGS:
                if (response.getResponseJson() != null) {
                    DYLogger.d("Settings received: ", response.getResponseJson());
                    // keep is true only here, so only server replies reach the preferences.
                    apply(response.getResponseJson(), true);
                }
                break;
            default:
                break;
        }
    }

    // DYSettingsGetterItf
    // --------------------------------------------------------------------------------------------

    @Override public String getBackendScheme() { return mValues.optString("backendScheme"); }
    /**
     * The opt getters coerce types, so a numeric sendMsgsIntervalSec of 10 still reads "10" and a
     * string "25" for maxQueueSize reads 25. An int value that is not numeric reads 0.
     */
    @Override public String getRestHost() { return mValues.optString("restHost"); }
    @Override public String getRcomHost() { return mValues.optString("rcomHost"); }
    @Override public String getEventsAddress() { return mValues.optString("eventsAddress"); }
    @Override public String getIdentifyUserAddress() { return mValues.optString("identifyUserAddress"); }
    @Override public String getSettingsAddress() { return mValues.optString("settingsAddress"); }
    @Override public String getErrorLogAddress() { return mValues.optString("errorLogAddress"); }
    @Override public String getLogVariationAddress() { return mValues.optString("logVariationAddress"); }
    @Override public String getRcomEventAddress() { return mValues.optString("rcomEventAddress"); }
    @Override public String getRecommendationAddress() { return mValues.optString("recommendationAddress"); }
    @Override public String getOptConsentAddress() { return mValues.optString("optConsentAddress"); }
    @Override public String getDynamicVarAddress() { return mValues.optString("dynamicVarAddress"); }
    @Override public int getMaxQueueSize() { return mValues.optInt("maxQueueSize"); }
    @Override public int getMaxMsgToFlush() { return mValues.optInt("maxMsgToFlush"); }
    @Override public String getSendMsgsIntervalSec() { return mValues.optString("sendMsgsIntervalSec"); }
    @Override public String getRefreshSettingsIntervalInSeconds() { return mValues.optString("refreshSettingsIntervalInSeconds"); }
    @Override public boolean getAutoSendPageViews() { return mValues.optBoolean("autoSendPageViews"); }
    @Override public long getMessageDelayTolerance() { return mValues.optLong("messageDelayTolerance"); }
    @Override public String getUseLocation() { return mValues.optString("useLocation"); }
    @Override public String getMobileConnectorHost() { return mValues.optString("mobileConnectorHost"); }
    @Override public int getMobileConnectorWebSocketPort() { return mValues.optInt("mobileConnectorWebSocketPort"); }
}
