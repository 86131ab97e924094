/*
 * Settings request that passes null for both superclass arguments and differs from its parent only
 * by reporting MSG_SETTINGS.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.util.HashMap;

/**
 * Asks the server for the SDK settings. It reaches the queue through DY_SEND_MSGS_TO_SERVER, so it
 * is a custom message, sent to the settings address.
 */
public class DYSettingsMsg extends DYCustomHttpMsg {

    public DYSettingsMsg() {
        // The cast picks the map-taking superclass constructor for the bare null.
        super(null, (HashMap<String, String>) null);
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_SETTINGS;
    }
}
