/*
 * Plain holder for options an app provides: the server choice and the name and description of the
 * notification channel. Nothing here checks the values. The server type starts as SERVER_TYPE_KEEP
 * and both channel strings start as null.
 */
package com.weldevex.engine;

/**
 * Settings an app may give before or after start. Server type 0 selects the EU hosts, 1 the
 * other hosts; any other value keeps the current hosts.
 */
public class DYCustomSettings {

    public static final int SERVER_TYPE_EU = 0;
    public static final int SERVER_TYPE_GLOBAL = 1;
    /**
     * The default, meaning the current hosts are not changed.
     */
    public static final int SERVER_TYPE_KEEP = -1;

    private int mServerType = SERVER_TYPE_KEEP;
    private String mNotifChannelName;
    private String mNotifChannelDescription;

    public int getServerType() {
        return mServerType;
    }

    public void setServerType(int serverType) {
        // Any int is accepted; values other than 0 and 1 act like SERVER_TYPE_KEEP.
        mServerType = serverType;
    }

    public String getNotifChannelName() {
        return mNotifChannelName;
    }

    public void setNotifChannelName(String notifChannelName) {
        mNotifChannelName = notifChannelName;
    }

    public String getNotifChannelDescription() {
        return mNotifChannelDescription;
    }

    public void setNotifChannelDescription(String notifChannelDescription) {
        mNotifChannelDescription = notifChannelDescription;
    }
}
