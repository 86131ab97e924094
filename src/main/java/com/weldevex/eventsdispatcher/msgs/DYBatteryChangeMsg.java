/*
 * Event payload holding one int reading of the battery left.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYBatteryChangeMsg {

    private final int mBatteryLeft;

    public DYBatteryChangeMsg(int batteryLeft) {
        mBatteryLeft = batteryLeft;
    }

    public int getBatteryLeft() {
        return mBatteryLeft;
    }
}
