/*
 * Turns accelerometer readings into a shake gesture. onEvent registers the sensor listener once
 * DY_INIT_CALLED arrives. onSensorChanged then counts strong moves using mShakeCount and
 * mLastShakeTime, and when enough arrive close together it dispatches DY_GESTURE_RECOGNIZED with
 * the preview gesture. unRegisterListeners stops the readings and lets a later init register
 * again.
 */
package com.weldevex.gestures;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;

/**
 * Listens to the accelerometer from init on and reports a shake of the device (SHAKES_NEEDED
 * strong moves, each at least SHAKE_GAP_MS after the one before, none more than SHAKE_RESET_MS
 * apart) as the preview gesture.
 */
public class DYGestureHandler extends DYAbstractEventsDispatcher implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_G = 2.5f;
    private static final long SHAKE_GAP_MS = 300;
    private static final long SHAKE_RESET_MS = 2000;
    private static final int SHAKES_NEEDED = 3;

    private SensorManager mSensorManager;
    private long mLastShakeTime;
    private int mShakeCount;

    @Override
    public String getName() {
        return "DYGestureHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        if (eventMsg.getEventType() == DYEvents.DY_INIT_CALLED) {
            registerListeners();
        }
    }

    /**
     * Synchronized with unRegisterListeners so registering and unregistering can't interleave; a
     * non-null manager means a listener is already registered, so repeated init events add no
     * second one.
     */
    private synchronized void registerListeners() {
        if (mSensorManager != null) {
            return;
        }
        Context context = DYEngine.getContext();
        SensorManager manager = (context != null) ? (SensorManager) context.getSystemService(Context.SENSOR_SERVICE) : null;
        Sensor accelerometer = (manager != null) ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        // Any missing piece (context, sensor service or accelerometer) leaves mSensorManager null,
        // so the next DY_INIT_CALLED tries again.
        if (accelerometer == null) {
            DYLogger.d("gestures: no accelerometer");
            return;
        }
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        // Set only after registration succeeds, so the guard above and unRegisterListeners see the
        // true state.
        mSensorManager = manager;
    }

    public synchronized void unRegisterListeners() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude in units of gravity: readings (20, 15, 10) m/s² give sqrt(725) ≈ 26.9, about
        // 2.75 g, which passes the 2.5 threshold, while a device at rest reads about 1 g.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (gForce < SHAKE_THRESHOLD_G) {
            return;
        }
        long now = System.currentTimeMillis();
        // Moves within 300 ms of the last counted one are dropped without updating mLastShakeTime,
        // so the several samples of one jolt count once.
        if (now - mLastShakeTime < SHAKE_GAP_MS) {
            return;
        }
        // Because the last time starts at 0, the first move always counts as 1. Moves at t, t+500
        // and t+900 count 1, 2, 3 and fire; a move 2500 ms after the last one restarts the count
        // at 1.
        mShakeCount = (now - mLastShakeTime > SHAKE_RESET_MS) ? 1 : mShakeCount + 1;
        mLastShakeTime = now;
        if (mShakeCount >= SHAKES_NEEDED) {
            mShakeCount = 0;
            DYLogger.d("gestures: shake recognized");
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_GESTURE_RECOGNIZED,
                    new DYGestureRecognizedMsg(DYGestureRecognizedMsg.DYGesture.PREVIEW_EXP_GESTURE)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        DYLogger.v("gestures: accuracy ", accuracy);
    }
}
