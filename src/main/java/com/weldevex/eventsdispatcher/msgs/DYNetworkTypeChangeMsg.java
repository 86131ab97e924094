/*
 * Immutable pair of network types recorded for one change, both fixed at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

/**
 * A network type change, as DYNetworkType values.
 */
public class DYNetworkTypeChangeMsg {

    private final int mCurrentType;
    private final int mPreviousType;

    public DYNetworkTypeChangeMsg(int currentType, int previousType) {
        mCurrentType = currentType;
        mPreviousType = previousType;
    }

    public int getCurrentType() {
        return mCurrentType;
    }
}
