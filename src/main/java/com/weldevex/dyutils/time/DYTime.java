/*
 * Formats the current local moment as text.
 */
package com.weldevex.dyutils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DYTime {

    /**
     * The local time, for example "2024-03-01 17:05:09".
     */
    public static String getCurrentTimeAndDate() {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        // Locale.US keeps ASCII digits whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
