/*
 * Small string helpers for joining mixed values and for testing null-or-empty.
 */
package com.weldevex.dyutils.str;

public class DYStrUtils {

    /**
     * Joins the parts as String.valueOf would show each, so a null part reads "null".
     */
    public static String buildStr(Object... parts) {
        StringBuilder builder = new StringBuilder();
        // A null array, as in buildStr((Object[]) null), gives an empty string.
        if (parts != null) {
            for (Object part : parts) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
