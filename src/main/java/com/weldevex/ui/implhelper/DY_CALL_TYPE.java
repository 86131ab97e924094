/*
 * Names the three implementation-helper calls; getPath gives the segment each one adds to the
 * request path.
 */
package com.weldevex.ui.implhelper;

/**
 * The implementation helper's backend calls; each names its path under "/services/implHelper/".
 */
public enum DY_CALL_TYPE {
    IS_AUTHORIZED_CALL("isAuthorized"),
    AUDIENCE_CALL("audiences"),
    VALIDATE_EVENTS_CALL("validateEvents");

    private final String mPath;

    DY_CALL_TYPE(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
