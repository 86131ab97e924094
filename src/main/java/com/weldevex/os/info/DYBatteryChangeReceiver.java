/*
 * Broadcast receiver that forwards battery level changes to an event dispatcher as
 * DY_BATTERY_CHANGE messages and skips repeats of the same level. The constructor seeds the
 * previous level from a battery query, and the first broadcast received is forwarded even when the
 * level has not changed.
 */
package com.weldevex.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;

/**
 * Implement broadcast receiver for catching battery status change event
 */

public class DYBatteryChangeReceiver extends BroadcastReceiver {

    private int mPrevBatteryPct;
    private DYEventsDispatcher mDispatcher;
    private boolean mFirstMsg;

    public DYBatteryChangeReceiver (DYEventsDispatcher dispatcher){
        mDispatcher = dispatcher;
        mPrevBatteryPct = DYDeviceAndOs.getRemainingBatteryPercentage();
        mFirstMsg = true;
    }

    @Override
    public void onReceive(Context context, Intent batteryIntent)
    {
        // A missing level extra yields -1, which is forwarded like any other level when it differs
        // from the previous one.
        int currentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        DYLogger.v("DYBatteryChangeReceiver onReceive prevLevel=", mPrevBatteryPct, ", currLevel=", currentLevel);

        // Example: previous 57 and a later broadcast of 57 sends nothing; a broadcast of 56 sends
        // 56, which then becomes the previous level.
        if (mPrevBatteryPct != currentLevel || mFirstMsg){

            mFirstMsg = false;
            //Notify the current battery level only if changed or on the first message
            mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_BATTERY_CHANGE, new DYBatteryChangeMsg(currentLevel)));
            mPrevBatteryPct = currentLevel;
        }


    }




}
