/*
 * Optional-value getters for org.json objects that return an empty object, array or string instead
 * of null, so callers need no null checks.
 */
package com.bellenor.liban.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject optJSONObjectNotNull(JSONObject obj, String key) {
        JSONObject res = obj.optJSONObject(key);
        if (res == null) return new JSONObject();
        else return res;
    }


    public static JSONArray optJSONArraytNotNull(JSONObject obj, String key) {
        JSONArray res = obj.optJSONArray(key);
        if (res == null) return new JSONArray();
        else return res;
    }

    public static String optStringNotNull(JSONObject obj, String key) {
        // isNull is true for a missing key or JSON null; otherwise optString converts the value,
        // so a number 5 becomes "5".
        if (obj.isNull(key)) return "";
        else return obj.optString(key);
    }
}
