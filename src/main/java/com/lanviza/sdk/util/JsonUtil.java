/*
 * Converts recursively, so a Bundle holding a list of maps comes out as a JSONObject holding a
 * JSONArray of JSONObjects.
 */
package com.lanviza.sdk.util;

import android.os.Bundle;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns intent parts into JSON values: a Bundle or Map becomes a JSONObject, a Collection or
 * array a JSONArray, null becomes JSONObject.NULL, strings, numbers and booleans stay as they are,
 * and anything else becomes its toString().
 */
public class JsonUtil {

    public static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Checked first, so these values pass through untouched instead of falling through to
        // toString.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject object = new JSONObject();
            for (String key : bundle.keySet()) {
                object.put(key, toJson(bundle.get(key)));
            }
            return object;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys go through String.valueOf, e.g. the Integer key 1 becomes "1" and a null
                // key becomes "null". When two keys give the same text, the entry iterated last
                // wins.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            // Reflection covers primitive arrays too: Array.get boxes each element, so an int[]
            // {1, 2} becomes [1,2].
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJson(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        // For example, an enum or a Uri ends up as its string form.
        return value.toString();
    }
}
