/*
 * Updates one DYState from dispatcher events and mirrors each change into preferences under its
 * own key. The constructor rebuilds the state from those keys and then publishes it for getState.
 * A good init reply replaces the file URL lists and init data and writes them back as one backup
 * object. A 200 reply for a script or data file writes the body to the scripts folder and records
 * the value used on the next download. Consent, affinities and evaluators come from app calls, and
 * recommendation replies stay in memory only.
 */
package com.weldevex.state;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.settings.DYSettingsHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the SDK's state and persists it in the default shared preferences. The init data and the
 * file URLs (DYUrlsBackup) and the files' modification values (DYFileName) belong to the section
 * and are dropped on a section switch; consent, affinities and saved evaluators belong to the
 * user and stay. Events are handled on the dispatcher's thread, so a downloaded file is on disk
 * before the handlers registered later (DYJSHandler) see its response.
 */
public class DYStateHandler extends DYAbstractEventsDispatcher {

    private static final String URLS_KEY = "DYUrlsBackup";
    private static final String FILES_KEY = "DYFileName";
    private static final String CONSENT_KEY = "DYOptConsent";
    private static final String AFFINITIES_KEY = "DYAffinities";
    private static final String EVALUATORS_KEY = "DYEvaluators";

    private static volatile DYState sState;
    private final DYState mState = new DYState();
    private final SharedPreferences mPrefs;

    public DYStateHandler() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(DYEngine.getContext());
        // The backup already uses file names as keys, so toMap runs with fromInit false. A backup
        // without "scripts" or "data" leaves that list null.
        JSONObject urls = DYState.toJson(mPrefs.getString(URLS_KEY, null));
        if (urls != null) {
            mState.setScriptUrls(toMap(urls.optJSONObject("scripts"), false));
            mState.setDataUrls(toMap(urls.optJSONObject("data"), false));
            JSONObject initData = urls.optJSONObject("initData");
            mState.setInitData(initData == null ? null : initData.toString());
        }
        // A missing or unreadable entry gives null, and the map stays empty.
        HashMap<String, String> files = toMap(DYState.toJson(mPrefs.getString(FILES_KEY, null)), false);
        if (files != null) {
            mState.getFileModifications().putAll(files);
        }
        String consent = mPrefs.getString(CONSENT_KEY, null);
        // No stored name means the user has not chosen, so consent stays null.
        mState.setOptConsent(consent == null ? null : DYOptConsent.valueOf(consent));
        mState.setAffinities(mPrefs.getString(AFFINITIES_KEY, null));
        mState.setEvaluators(mPrefs.getString(EVALUATORS_KEY, null));
        // Published after every field is loaded, so getState never returns a half-filled state.
        sState = mState;
    }

    /**
     * The state of the last handler made, or null before the first one.
     */
    public static DYState getState() {
        return sState;
    }

    @Override
    public String getName() {
        return "DYStateHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        // Catching everything keeps one bad event from escaping into the dispatcher. The failure
        // is logged, and whatever the state already took stays.
        try {
            switch (eventMsg.getEventType()) {
                case DY_ON_SERVER_RESPONSE:
                    handleServerResponse(eventMsg.getDYServerResponseEventMsg().getHttpResponse());
                    break;
                case DY_OPT_CONSENT:
                    DYOptConsent consent = eventMsg.getDYOptConsentMsg().getConsent();
                    mState.setOptConsent(consent);
                    // A null consent removes the key, so consent is also unset after a restart.
                    save(CONSENT_KEY, consent == null ? null : consent.name());
                    break;
                case DY_SET_AFFINITIES:
                    JSONObject affinities = eventMsg.getDYSetAffinitiesMsg().getAffinities();
                    mState.setAffinities(affinities == null ? null : affinities.toString());
                    save(AFFINITIES_KEY, mState.getAffinities());
                    break;
                case DY_SET_EVALUATOR:
                    handleSetEvaluator(eventMsg.getDYSetEvaluatorMsg());
                    break;
                case DY_RECOMMENDATION_RESPONSE:
                    handleRecommendationResponse(eventMsg.getDYRCOMResponseMsg());
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            DYLogger.e(t, "DYStateHandler failed on event ", eventMsg.getEventType());
        }
    }

    private void handleServerResponse(DYHttpResponse response) throws Exception {
        if (response == null || response.getMsgType() == null) {
            return;
        }
        switch (response.getMsgType()) {
            case MSG_INIT:
                JSONObject init = response.getResponseJson();
                // An error or empty init reply changes nothing, so the URLs and init data from the
                // last good reply or the backup stay in use.
                if (!response.isError() && init != null && init.length() > 0) {
                    handleInitResponse(init);
                }
                break;
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
                // 304 keeps the file and its modification value as they are.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    saveFile(response);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The script URLs are the automation URLs when settings give them, as DYMsgQueueHandler
     * downloads those instead. A list missing from the response keeps the one known before.
     */
    private void handleInitResponse(JSONObject init) throws Exception {
        // Either source goes through toMap with fromInit; for example "mobileScriptURL" becomes
        // "mobileScript.bin".
        JSONObject scripts = DYSettingsHandler.useAutomationUrls()
                ? DYSettingsHandler.getAutomationUrlsJson() : init.optJSONObject("scriptsURL");
        if (scripts != null) {
            mState.setScriptUrls(toMap(scripts, true));
        }
        JSONObject data = init.optJSONObject("dataURL");
        if (data != null) {
            mState.setDataUrls(toMap(data, true));
        }
        mState.setInitData(init.toString());

        // Built from the state after the update, so a list this reply left out is saved again as
        // it was. putOpt leaves a null list out of the backup.
        JSONObject backup = new JSONObject();
        backup.put("initData", init);
        backup.putOpt("scripts", mState.getScriptUrls() == null ? null : new JSONObject(mState.getScriptUrls()));
        backup.putOpt("data", mState.getDataUrls() == null ? null : new JSONObject(mState.getDataUrls()));
        save(URLS_KEY, backup.toString());
    }

    private void saveFile(DYHttpResponse response) {
        // For both file types the request is a download message. Its name is also the file name on
        // disk, so a new download overwrites the old file.
        String name = ((DYDownloadFileMsg) response.getMsg()).getName();
        String body = response.getResponseString();
        boolean isScript = response.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS;
        try (FileOutputStream out = new FileOutputStream(new File(DYFilePaths.getScriptsFolder(), name))) {
            // A null body writes an empty file; the text is stored as UTF-8.
            out.write((body == null ? "" : body).getBytes(Charset.forName("UTF-8")));
        } catch (Throwable t) {
            // Without its value the file is downloaded in full the next time.
            DYLogger.e(t, "Failed to write file ", name);
            mState.getFileModifications().remove(name);
            saveFileModifications();
            return;
        }

        Map<String, String> headers = response.getResponseHeaders();
        // Scripts take the Last-Modified header and data files a hashedExps header. For data files
        // the value falls back to a hashedExps field in the body itself.
        String modification = headers == null ? null : headers.get(isScript ? "Last-Modified" : "hashedExps");
        if (modification == null && !isScript) {
            JSONObject bodyJson = DYState.toJson(body);
            modification = bodyJson == null ? null : bodyJson.optString("hashedExps", null);
        }
        if (modification != null) {
            mState.getFileModifications().put(name, modification);
        } else {
            mState.getFileModifications().remove(name);
        }
        // Rewrites the whole map each time as one JSON object under FILES_KEY.
        saveFileModifications();
        DYLogger.d("File saved: ", name, ", modification: ", modification);
    }

    private void saveFileModifications() {
        save(FILES_KEY, new JSONObject(mState.getFileModifications()).toString());
    }

    /**
     * Only evaluators meant to last between sessions are kept; setting one again without that
     * drops the kept value.
     */
    private void handleSetEvaluator(DYSetEvaluatorMsg msg) throws Exception {
        // getEvaluators parses a fresh object, so editing it changes nothing until it is stored
        // back below.
        JSONObject evaluators = mState.getEvaluators();
        if (evaluators == null) {
            evaluators = new JSONObject();
        }
        if (msg.getSaveBetweenSessions()) {
            // Null params are kept as an empty array. Example: id "7" saved with ["a"] gives
            // {"7":["a"]}, and a later set of "7" without saving removes the key, leaving {}.
            evaluators.put(msg.getEvaluatorID(), msg.getParams() == null ? new JSONArray() : msg.getParams());
        } else {
            evaluators.remove(msg.getEvaluatorID());
        }
        mState.setEvaluators(evaluators.toString());
        // Saves a fresh serialisation of the text just stored, so memory and preferences hold the
        // same content.
        save(EVALUATORS_KEY, mState.getEvaluators().toString());
    }

    private void handleRecommendationResponse(DYRCOMResponseMsg msg) throws Exception {
        DYGetRecommendationMsg request = msg.getRcomMsg();
        JSONArray slots = msg.getSlots();
        // Replies without a request, slots or widget id are dropped, since the id is the map key
        // and the concurrent map rejects null.
        if (request == null || slots == null || request.getWidgetId() == null) {
            return;
        }
        JSONObject widget = request.getWidget();
        // Copied through its text so adding slots leaves the request's widget untouched. A null
        // widget gives an object holding only slots.
        JSONObject recommendations = widget == null ? new JSONObject() : new JSONObject(widget.toString());
        recommendations.put("slots", slots);
        mState.setRecommendationWidget(request.getWidgetId(),
                new DYRecommendationHolder(request.getContext(), recommendations));
    }

    /**
     * A null value removes the key. SharedPreferences apply updates memory at once and writes to
     * disk in the background.
     */
    private void save(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    /**
     * With fromInit, a key "xURL" becomes the file name "x.bin", as DYMsgQueueHandler names the
     * downloads.
     */
    private static HashMap<String, String> toMap(JSONObject json, boolean fromInit) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are read with optString, so numbers are kept as their text.
            String value = json.optString(key, null);
            if (value != null) {
                map.put(fromInit ? key.replace("URL", ".bin") : key, value);
            }
        }
        return map;
    }
}
