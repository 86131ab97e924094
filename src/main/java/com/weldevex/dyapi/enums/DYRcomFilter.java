/*
 * Value holder for one recommendation filter, turned into JSON on demand by createJSON.
 */
package com.weldevex.dyapi.enums;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter an app adds to a recommendation request: keep (INCLUDE) or drop (EXCLUDE) the items
 * whose field holds one of the values. createJSON() gives one entry of the request's
 * "filtering" array: {"type":"include","field":"category","values":["shoes"]}.
 */
public class DYRcomFilter {

    public enum DYRcomFilterType {
        INCLUDE, EXCLUDE
    }

    private final DYRcomFilterType mType;
    private final String mField;
    private final String[] mValues;

    public DYRcomFilter(DYRcomFilterType type, String field, String... values) {
        mType = type;
        mField = field;
        mValues = values;
    }

    public JSONObject createJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType.name().toLowerCase(Locale.US));
            json.put("field", mField);
            JSONArray values = new JSONArray();
            // Values keep their given order. With no values the entry carries "values":[].
            for (String value : mValues) {
                values.put(value);
            }
            json.put("values", values);
        } catch (JSONException ignored) {
            // the keys are never null
        }
        return json;
    }
}
