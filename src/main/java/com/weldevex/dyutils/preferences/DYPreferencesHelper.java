/*
 * Reads and writes the SDK's user id, secret and push notification id as strings, and removes any
 * set of keys in one edit. Each instance binds to the preferences when it is built. The
 * no-argument constructor takes its context from DYEngine, so the engine must hold one by then.
 */
package com.weldevex.dyutils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.engine.DYEngine;

import java.util.ArrayList;

/**
 * The SDK's values in the app's default shared preferences.
 */
public class DYPreferencesHelper {

    private static final String USER_ID = "DYUserId";
    private static final String SECRET = "DYSecret";
    private static final String PUSH_NOTIF_ID = "DYPushNotifId";

    /**
     * Resolved once in the constructor; every getter and setter goes through it.
     */
    private final SharedPreferences mPrefs;

    public DYPreferencesHelper() {
        this(DYEngine.getContext());
    }

    public DYPreferencesHelper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getUserId() {
        // null means the value was never stored.
        return mPrefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        // apply writes to disk later, but a getter called right after already sees the new value
        // in memory.
        mPrefs.edit().putString(USER_ID, userId).apply();
    }

    public String getSecret() {
        return mPrefs.getString(SECRET, null);
    }

    public void setSecret(String secret) {
        mPrefs.edit().putString(SECRET, secret).apply();
    }

    public String getPushNotifId() {
        return mPrefs.getString(PUSH_NOTIF_ID, null);
    }

    public void setPushNotifId(String pushNotifId) {
        mPrefs.edit().putString(PUSH_NOTIF_ID, pushNotifId).apply();
    }

    public void remove(ArrayList<String> keys) {
        // All removals share one editor, so they are applied together by a single apply.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
