/*
 * Logging front end for the whole SDK. Each method builds its line from the parts with
 * DYStrUtils.buildStr only after its level check passes, so disabled debug logging builds no
 * strings. The level is read again on every call from Log.isLoggable and the dev mode setting, so
 * changing either takes effect without a restart. sendErrorLogMsg also forwards the error to the
 * engine's dispatcher.
 */
package com.weldevex.dylogger;

import android.os.SystemClock;
import android.util.Log;

import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.settings.DYSettingsHandler;

/**
 * The SDK's log, written with android.util.Log under one tag. The level follows the tag's
 * loggable level: DEBUG turns on the developer logs, VERBOSE the debug logs too
 * (adb shell setprop log.tag.DYSdk VERBOSE). Warnings and errors are always written. Dev mode
 * (DYSettingsHandler.setForceWriteLogToFile) forces the developer logs on and keeps their lines
 * for getDevLog.
 */
public class DYLogger {

    private static final String TAG = "DYSdk";
    /**
     * The levels are ordered: v and d write only at LOG_LEVEL_DEBUG, and getLogLevel returns
     * LOG_LEVEL_DEVELOPER or higher whenever developer logs are on.
     */
    private static final int LOG_LEVEL_QUIET = 0;
    private static final int LOG_LEVEL_DEVELOPER = 1;
    private static final int LOG_LEVEL_DEBUG = 2;

    /**
     * Taken when the class is initialized, so getTimeSinceStartInMillis measures from the first
     * use of DYLogger. elapsedRealtime keeps counting through deep sleep and is unaffected by
     * wall-clock changes.
     */
    private static final long sStartTime = SystemClock.elapsedRealtime();
    /**
     * Guarded by its own monitor. Nothing in the shown code clears it, so it grows as long as dev
     * mode keeps lines.
     */
    private static final StringBuilder sDevLog = new StringBuilder();

    public static int getLogLevel() {
        // A tag loggable at VERBOSE is also loggable at DEBUG, so at this level isDeveloperLogsOn
        // is true as well.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            return LOG_LEVEL_DEBUG;
        }
        return isDeveloperLogsOn() ? LOG_LEVEL_DEVELOPER : LOG_LEVEL_QUIET;
    }

    public static boolean isDeveloperLogsOn() {
        return DYSettingsHandler.isForceWriteLogToFile() || Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * The developer lines kept since dev mode forced them; empty before.
     */
    public static String getDevLog() {
        synchronized (sDevLog) {
            return sDevLog.toString();
        }
    }

    public static long getTimeSinceStartInMillis() {
        return SystemClock.elapsedRealtime() - sStartTime;
    }

    public static void developer(Object... parts) {
        if (isDeveloperLogsOn()) {
            String line = DYStrUtils.buildStr(parts);
            // Developer lines are written at INFO priority, not at DEBUG like d.
            Log.i(TAG, line);
            if (DYSettingsHandler.isForceWriteLogToFile()) {
                synchronized (sDevLog) {
                    // Each kept line is prefixed with the current date and time from DYTime.
                    sDevLog.append(DYTime.getCurrentTimeAndDate()).append(' ').append(line).append('\n');
                }
            }
        }
    }

    public static void v(Object... parts) {
        if (getLogLevel() >= LOG_LEVEL_DEBUG) {
            Log.v(TAG, DYStrUtils.buildStr(parts));
        }
    }

    public static void d(Object... parts) {
        if (getLogLevel() >= LOG_LEVEL_DEBUG) {
            Log.d(TAG, DYStrUtils.buildStr(parts));
        }
    }

    public static void d(Throwable t, Object... parts) {
        if (getLogLevel() >= LOG_LEVEL_DEBUG) {
            Log.d(TAG, DYStrUtils.buildStr(parts), t);
        }
    }

    public static void w(Object... parts) {
        Log.w(TAG, DYStrUtils.buildStr(parts));
    }

    public static void e(Object... parts) {
        Log.e(TAG, DYStrUtils.buildStr(parts));
    }

    public static void e(Throwable t, Object... parts) {
        Log.e(TAG, DYStrUtils.buildStr(parts), t);
    }

    /**
     * Logs the error and queues it for the server as DY_ON_EXCEPTION_HAPPENED. A failure to build
     * the report is only logged, so it never hides the error being reported.
     */
    public static void sendErrorLogMsg(Throwable t, String msg) {
        e(t, msg);
        try {
            DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXCEPTION_HAPPENED,
                    new DYErrorLogMsg(t, msg)));
        } catch (Throwable err) {
            e(err, "Failed to report error: ", msg);
        }
    }
}
