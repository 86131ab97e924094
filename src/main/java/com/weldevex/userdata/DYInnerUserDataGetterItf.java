/*
 * A read-only view of user, device and session values, implemented by DYUserDataHandler and handed
 * out by its static getInnerUserData.
 */
package com.weldevex.userdata;

import org.json.JSONObject;

/**
 * What the SDK knows of the current user, device and session.
 */
public interface DYInnerUserDataGetterItf {
    String getSecret();
    String getUserID();
    String getSectionID();
    String getSessionID();
    String getLanguage();
    String getManufacturer();
    String getOsName();
    String getOsVersion();
    int getPageViewCounter();
    /**
     * DYUserDataHandler answers true once both a user id and a section id are known.
     */
    boolean isUserDataReadyForReports();
    String getPushNotifId();
    /** A new map sent with every request; the secret is left out. */
    JSONObject toJson();
}
