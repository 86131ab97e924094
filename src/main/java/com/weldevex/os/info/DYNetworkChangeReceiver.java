/*
 * Broadcast receiver that re-reads the network type on each broadcast and, when it changed,
 * forwards a DY_CONNECTIVITY_CHANGE message carrying the new and previous types. The constructor
 * seeds the previous type, and the first broadcast is forwarded even when the type is unchanged.
 */
package com.weldevex.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;

public class DYNetworkChangeReceiver extends BroadcastReceiver {

    private DYEventsDispatcher mDyEventsDispatcher;
    private int mLastKnownType;
    private boolean mFirstMsg;

    public DYNetworkChangeReceiver (DYEventsDispatcher dispatcher) {
        mLastKnownType = DYDeviceAndOs.getNetworkType();
        mDyEventsDispatcher = dispatcher;
        mFirstMsg = true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's contents are not read; for example a switch from WiFi (2) to LTE (6) sends
        // current 6 with previous 2.
        int currType = DYDeviceAndOs.getNetworkType();
        DYLogger.v("DYNetworkChangeReceiver onReceive prevType=", mLastKnownType, ", currType=", currType);
        if (mLastKnownType != currType || mFirstMsg) {

            mFirstMsg = false;
            mDyEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_CONNECTIVITY_CHANGE, new DYNetworkTypeChangeMsg(currType, mLastKnownType)));
            mLastKnownType = currType;
        }
    }

}
