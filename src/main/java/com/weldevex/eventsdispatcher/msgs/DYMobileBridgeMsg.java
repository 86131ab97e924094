/*
 * Wraps the script's smart action string unchanged; DYMobileBridgeHandler builds it only after
 * that string has parsed as JSON.
 */
package com.weldevex.eventsdispatcher.msgs;

/**
 * A smart action the script hands the SDK, as a JSON string.
 */
public class DYMobileBridgeMsg {

    private final String mJsonDataStr;

    public DYMobileBridgeMsg(String jsonDataStr) {
        mJsonDataStr = jsonDataStr;
    }

    public String getJsonDataStr() {
        return mJsonDataStr;
    }
}
