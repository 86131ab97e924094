/*
 * Holds one start's user, device and session values and updates them from dispatched events. The
 * constructor settles the user id and publishes the instance for getInnerUserData. onEvent then
 * writes the mutable fields on the dispatcher's thread while other threads read them through the
 * getters, hence the volatile fields. toJson gathers them all into one map.
 */
package com.weldevex.userdata;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.os.info.DYDeviceAndOs;
import com.weldevex.state.DYState;
import com.weldevex.state.DYStateHandler;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the SDK knows of the user for this start: the secret, the user id (kept in the
 * preferences), the section id from the init response ("sectionId"), a session id new for each
 * start, the page views counted since, the push notification id (kept) and the properties the
 * app last set.
 */
public class DYUserDataHandler extends DYAbstractEventsDispatcher implements DYInnerUserDataGetterItf {

    private static final String SECTION_ID_KEY = "sectionId";
    /**
     * Volatile so a handler published by one thread's constructor is seen by other threads; each
     * new handler replaces the last.
     */
    private static volatile DYUserDataHandler sUserData;

    private final String mSecret;
    private final String mUserId;
    private final String mSessionId = UUID.randomUUID().toString();
    private volatile String mSectionId;
    private volatile int mPageViewCounter = 0;
    private volatile String mPushNotifId;
    private volatile JSONObject mUserProperties;
    private volatile String mExternalUserId;

    /**
     * A null userId takes the stored one, or a new one that is stored.
     */
    public DYUserDataHandler(String secret, String userId) {
        DYPreferencesHelper prefs = new DYPreferencesHelper();
        mSecret = secret;
        // Lookup order is the given id, then the one kept in the preferences, then a fresh UUID,
        // so mUserId is never null.
        if (userId == null) {
            userId = prefs.getUserId();
        }
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            DYEngine.setUserIdToPref(userId);
        }
        mUserId = userId;
        // Starts from the token kept by an earlier DY_PUSH_NOTIFICATION_ID, which onEvent saves to
        // the preferences; it is null until one arrives.
        mPushNotifId = prefs.getPushNotifId();
        // Published last, once every final field is set; getInnerUserData stays null until the
        // first handler is made.
        sUserData = this;
    }

    /**
     * The user data of the last handler made, or null before the first one.
     */
    public static DYInnerUserDataGetterItf getInnerUserData() {
        return sUserData;
    }

    @Override
    public String getName() {
        return "DYUserDataHandler";
    }

    /**
     * Runs on the dispatcher's thread, so the handlers after this one see the change.
     */
    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        switch (eventMsg.getEventType()) {
            case DY_ON_SERVER_RESPONSE:
                DYHttpResponse response = eventMsg.getDYServerResponseEventMsg().getHttpResponse();
                // Only a successful MSG_INIT response counts; responses to other messages, and
                // error responses, leave the section id as it was.
                if (response != null && response.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT
                        && !response.isError()) {
                    String sectionId = readSectionId(response.getResponseJson());
                    // An init answer without a usable "sectionId" keeps the earlier value instead
                    // of clearing it.
                    if (sectionId != null) {
                        mSectionId = sectionId;
                    }
                }
                break;
            case DY_PAGE_VIEW_CALLED:
                mPageViewCounter++;
                break;
            case DY_PUSH_NOTIFICATION_ID:
                mPushNotifId = eventMsg.getDYPushNotifIdMsg().getToken();
                new DYPreferencesHelper().setPushNotifId(mPushNotifId);
                break;
            case DY_SET_USER_DATA:
                DYSetUserDataEventMsg userData = eventMsg.getDYSetUserDataEventMsg();
                // Replaces the whole property set rather than merging into it; toJson reads
                // whatever was set last.
                mUserProperties = userData.getUserData();
                mExternalUserId = userData.getExternalUserID();
                break;
        }
    }

    private static String readSectionId(JSONObject initData) {
        // Missing data, a missing key and a JSON null all give null; any other value becomes its
        // text, so a number 12 gives "12".
        Object sectionId = initData == null ? null : initData.opt(SECTION_ID_KEY);
        return sectionId == null || sectionId == JSONObject.NULL ? null : sectionId.toString();
    }

    @Override
    public String getSecret() {
        return mSecret;
    }

    @Override
    public String getUserID() {
        return mUserId;
    }

    /**
     * Before this start's init response, the section id of the init data kept in the state, so
     * cached scripts can load offline.
     */
    @Override
    public String getSectionID() {
        // Read once into a local so the null check and the return see the same value even if
        // onEvent writes meanwhile.
        String sectionId = mSectionId;
        DYState state = DYStateHandler.getState();
        if (sectionId == null && state != null) {
            sectionId = readSectionId(state.getInitData());
        }
        return sectionId;
    }

    @Override
    public String getSessionID() {
        return mSessionId;
    }

    @Override
    public String getLanguage() {
        return DYDeviceAndOs.getLanguage();
    }

    @Override
    public String getManufacturer() {
        return DYDeviceAndOs.getDeviceManufacturer();
    }

    @Override
    public String getOsName() {
        return DYDeviceAndOs.getOsVersionName();
    }

    @Override
    public String getOsVersion() {
        return DYDeviceAndOs.getOsVersion();
    }

    @Override
    public int getPageViewCounter() {
        return mPageViewCounter;
    }

    @Override
    public boolean isUserDataReadyForReports() {
        // The constructor always sets a user id, so readiness in practice turns on getSectionID,
        // including its fallback to the kept init data.
        return mUserId != null && getSectionID() != null;
    }

    @Override
    public String getPushNotifId() {
        return mPushNotifId;
    }

    /**
     * The app's user properties with the SDK's own keys over them.
     */
    @Override
    public JSONObject toJson() {
        // The app's properties go in first and the SDK keys after, so an app property named
        // "userID", say, is overwritten.
        JSONObject json = DYJsonHelper.mergeJsonObjects(mUserProperties, null);
        try {
            // putOpt skips a null value without removing the key, so a null section id or push id
            // leaves an app property of that name in place.
            json.putOpt("sectionID", getSectionID());
            json.putOpt("userID", mUserId);
            json.putOpt("sessionID", mSessionId);
            json.putOpt("lang", getLanguage());
            json.putOpt("manufacturer", getManufacturer());
            json.putOpt("osName", getOsName());
            json.putOpt("osVersion", getOsVersion());
            json.putOpt("pushID", mPushNotifId);
            json.putOpt("externalUserID", mExternalUserId);
        } catch (JSONException e) {
            DYLogger.e(e, "Failed to build user data map");
        }
        return json;
    }
}
