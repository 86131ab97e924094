/*
 * Each field is a volatile reference or a concurrent map, so a value DYStateHandler writes on the
 * dispatcher thread is seen by readers on other threads without locks. Most setters are
 * package-private, which leaves the writing to classes of this package such as DYStateHandler.
 * JSON values are stored as text and parsed again through toJson on each get.
 */
package com.weldevex.state;

import com.weldevex.dylogger.DYLogger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK remembers: filled and persisted by DYStateHandler, read from any thread. JSON
 * values are kept as strings, so every getter hands out a fresh copy that callers may change.
 */
public class DYState {

    private volatile DYInitState mInitState;
    private volatile DYOptConsent mOptConsent;
    private volatile String mAffinities;
    private volatile String mInitData;
    private volatile String mEvaluators;
    /** File name ("mobileScript.bin") to URL; null until an init response or a backup gave them. */
    private volatile HashMap<String, String> mScriptUrls;
    private volatile HashMap<String, String> mDataUrls;
    /**
     * Concurrent maps reject null keys and values, which is why the lookups below check for a null
     * name first.
     */
    private final ConcurrentHashMap<String, String> mFileModifications = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DYRecommendationHolder> mRecommendations = new ConcurrentHashMap<>();

    public void setInitState(DYInitState initState) {
        mInitState = initState;
    }

    public DYInitState getInitState() {
        return mInitState;
    }

    /**
     * Null while the user has not chosen; callers treat that as not opted out.
     */
    public DYOptConsent getOptConsent() {
        return mOptConsent;
    }

    void setOptConsent(DYOptConsent optConsent) {
        mOptConsent = optConsent;
    }

    /**
     * The affinities the app set, as a JSON object string, or null.
     */
    public String getAffinities() {
        return mAffinities;
    }

    void setAffinities(String affinities) {
        mAffinities = affinities;
    }

    /**
     * Null until an init reply or the kept backup supplied the data.
     */
    public JSONObject getInitData() {
        return toJson(mInitData);
    }

    void setInitData(String initData) {
        mInitData = initData;
    }

    /**
     * Evaluator id to its parameters array, for the evaluators set to last between sessions.
     */
    public JSONObject getEvaluators() {
        return toJson(mEvaluators);
    }

    void setEvaluators(String evaluators) {
        mEvaluators = evaluators;
    }

    /**
     * Hands out the map itself. DYStateHandler swaps the map whole on each init or restore and
     * never changes it in place.
     */
    public HashMap<String, String> getScriptUrls() {
        return mScriptUrls;
    }

    void setScriptUrls(HashMap<String, String> scriptUrls) {
        mScriptUrls = scriptUrls;
    }

    public HashMap<String, String> getDataUrls() {
        return mDataUrls;
    }

    void setDataUrls(HashMap<String, String> dataUrls) {
        mDataUrls = dataUrls;
    }

    /**
     * The value the server gave with the file (a script's Last-Modified, a data file's
     * hashedExps), or null when none is kept.
     */
    public String getFileModification(String fileName) {
        return fileName == null ? null : mFileModifications.get(fileName);
    }

    /**
     * Package-private live map: DYStateHandler fills and edits it directly and writes the whole
     * map to preferences after each change.
     */
    ConcurrentHashMap<String, String> getFileModifications() {
        return mFileModifications;
    }

    public DYRecommendationHolder getRecommendationWidget(String widgetId) {
        return widgetId == null ? null : mRecommendations.get(widgetId);
    }

    void setRecommendationWidget(String widgetId, DYRecommendationHolder holder) {
        mRecommendations.put(widgetId, holder);
    }

    /**
     * Parses a new object on every call, so no two callers share one. Null or unparsable text
     * gives null; unparsable text is logged first.
     */
    static JSONObject toJson(String str) {
        if (str != null) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                DYLogger.e(e, "DYState: unreadable json ", str);
            }
        }
        return null;
    }
}
