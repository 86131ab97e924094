/*
 * Helpers over org.json that parse text into an object without throwing and merge two objects one
 * level deep. Failures are logged through DYLogger and do not reach the caller.
 */
package com.weldevex.dyutils.json;

import com.weldevex.dylogger.DYLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DYJsonHelper {

    /**
     * Returns the parsed object, or null when the text is not a JSON object.
     */
    public static JSONObject validJsonObject(String str) {
        try {
            // Text such as "[1]" is valid JSON but not an object, so it also gives null.
            return new JSONObject(str);
        } catch (JSONException e) {
            DYLogger.d("Not a json object: ", str);
            return null;
        }
    }

    /**
     * Returns a new object holding the keys of both; a key of the second overwrites the same key
     * of the first. A null argument counts as empty.
     */
    public static JSONObject mergeJsonObjects(JSONObject first, JSONObject second) {
        JSONObject merged = new JSONObject();
        copyInto(first, merged);
        // The order makes the second win: {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
        copyInto(second, merged);
        return merged;
    }

    private static void copyInto(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // put throws for a non-finite number such as NaN. That key is logged and skipped,
                // and the remaining keys are still copied.
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                DYLogger.w("Failed to merge json key ", key);
            }
        }
    }
}
