/*
 * Push notification payload built one of two ways. The token constructor leaves subscribe false,
 * and the subscription constructor leaves the token null and toReport false, so a reader must know
 * which kind it got.
 */
package com.weldevex.eventsdispatcher.msgs;

/**
 * Either the app's push token (and whether to report it), or a subscription change.
 */
public class DYPushNotifDataMsg {

    private String mToken;
    private boolean mToReport;
    private boolean mSubscribe;

    public DYPushNotifDataMsg(String token, boolean toReport) {
        mToken = token;
        mToReport = toReport;
    }

    public DYPushNotifDataMsg(boolean subscribe) {
        mSubscribe = subscribe;
    }

    public String getToken() {
        return mToken;
    }

    public boolean toReport() {
        return mToReport;
    }

    public boolean getSubscribe() {
        return mSubscribe;
    }
}
