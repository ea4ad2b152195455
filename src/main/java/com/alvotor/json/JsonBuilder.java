/*
 * Wraps an org.json JSONObject so that reads convert loosely and never throw, while writes keep
 * org.json's checks. Every reader fetches with obj.opt and passes the value through one of the
 * static converters wrap, asString, asLong or asDouble, which JsonArray uses as well. The many
 * alias methods only delegate to a few core getters. Writers unwrap JsonBuilder and JsonArray
 * arguments to the JSONObject or JSONArray they hold, so nesting builders produces ordinary nested
 * JSON.
 */
package com.alvotor.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object. Reading never throws: a missing, null or unconvertible value gives null, 0 or
 * the default passed in. Writing throws JSONException as org.json does (e.g. a NaN number).
 */
public class JsonBuilder {
    /**
     * Never null: a null passed to the constructor is replaced by an empty object.
     */
    public final JSONObject obj;

    public JsonBuilder() {
        obj = new JSONObject();
    }

    public JsonBuilder(String text) throws JSONException {
        obj = new JSONObject(text);
    }

    public JsonBuilder(JSONObject obj) {
        // The given object is kept, not copied, so writes through this wrapper change it.
        this.obj = obj == null ? new JSONObject() : obj;
    }

    /** Wraps org.json values as JsonBuilder/JsonArray; JSONObject.NULL becomes null. */
    static Object wrap(Object v) {
        // JSONObject.NULL is folded into null, so callers test only one empty case.
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return new JsonBuilder((JSONObject) v);
        if (v instanceof JSONArray) return new JsonArray((JSONArray) v);
        return v;
    }

    static Object unwrap(Object v) {
        // Lets callers pass wrappers anywhere a value is stored; other values, including null,
        // pass through unchanged.
        if (v instanceof JsonBuilder) return ((JsonBuilder) v).obj;
        if (v instanceof JsonArray) return ((JsonArray) v).arr;
        return v;
    }

    static String asString(Object v, String def) {
        if (v == null || v == JSONObject.NULL) return def;
        // Any non-null value becomes text: 3 gives "3", true gives "true", and a nested object
        // gives its JSON text.
        return v.toString();
    }

    static long asLong(Object v, long def) {
        // longValue truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            String t = ((String) v).trim();
            try {
                // Text that is not a whole number falls back to a double and is truncated, so
                // "12.7" gives 12 and "abc" gives def; a Boolean gives 1 or 0.
                return Long.parseLong(t);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(t);
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        return def;
    }

    static double asDouble(Object v, double def) {
        // Unlike asLong, a Boolean here gives def rather than 1 or 0.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    // ---- strings
    public String getString(String key) {
        // Null when the key is missing or holds null, whereas optString gives "".
        return asString(obj.opt(key), null);
    }

    public String getString(String key, String def) {
        return asString(obj.opt(key), def);
    }

    public String optString(String key) {
        return asString(obj.opt(key), "");
    }

    public String optString(String key, String def) {
        return asString(obj.opt(key), def);
    }

    public String readString(String key) {
        return getString(key);
    }

    public String getStringOr(String key, String def) {
        return getString(key, def);
    }

    public String optStringValue(String key) {
        return getString(key);
    }

    public String getRawString(String key) {
        return getString(key);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    // ---- numbers
    public int getIntValue(String key) {
        return getInt(key);
    }

    public long getLongValue(String key) {
        return getLong(key);
    }

    /** true, 1 and "true"/"1" are true; anything else (or nothing) is def, or false. */
    public boolean optBoolean(String key, boolean def) {
        Object v = obj.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        // A fraction is truncated first, so 0.5 counts as false.
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        if (v instanceof String) {
            String t = ((String) v).trim();
            if (t.equalsIgnoreCase("true") || t.equals("1")) return true;
            // Any other text, such as "yes", falls through to def.
            if (t.equalsIgnoreCase("false") || t.equals("0")) return false;
        }
        return def;
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return optBoolean(key, false);
    }

    public int getInt(String key) {
        // The long is cast to int, so a value beyond the int range wraps: 4294967297 reads as 1.
        return (int) asLong(obj.opt(key), 0);
    }

    public int getInt(String key, int def) {
        return (int) asLong(obj.opt(key), def);
    }

    public int optInt(String key) {
        return getInt(key);
    }

    public int optInt(String key, int def) {
        return getInt(key, def);
    }

    public int optIntValue(String key) {
        return getInt(key);
    }

    public int readIntValue(String key) {
        return getInt(key);
    }

    public int readInt(String key, int def) {
        return getInt(key, def);
    }

    public int optIntOrDefault(String key, int def) {
        return getInt(key, def);
    }

    public long getLong(String key) {
        return asLong(obj.opt(key), 0);
    }

    public long getLong(String key, long def) {
        return asLong(obj.opt(key), def);
    }

    public long optLong(String key) {
        return getLong(key);
    }

    public long optLong(String key, long def) {
        return asLong(obj.opt(key), def);
    }

    public long readLong(String key, long def) {
        return optLong(key, def);
    }

    public long readLongValue(String key) {
        return getLong(key);
    }

    public double getDouble(String key) {
        return asDouble(obj.opt(key), 0);
    }

    public double optDouble(String key, double def) {
        return asDouble(obj.opt(key), def);
    }

    // ---- objects and arrays
    public JsonBuilder getJsonObject(String key) {
        Object v = obj.opt(key);
        // The wrapper shares the nested JSONObject, so writes through it change this object too; a
        // value of any other type gives null.
        return v instanceof JSONObject ? new JsonBuilder((JSONObject) v) : null;
    }

    public JsonBuilder getObject(String key) {
        return getJsonObject(key);
    }

    public JsonBuilder optObject(String key) {
        return getJsonObject(key);
    }

    public JsonBuilder objectAt(String key) {
        return getJsonObject(key);
    }

    public JsonArray getArray(String key) {
        Object v = obj.opt(key);
        // As with objects: a value that is not an array gives null, not an empty array.
        return v instanceof JSONArray ? new JsonArray((JSONArray) v) : null;
    }

    public JsonArray getJsonArray(String key) {
        return getArray(key);
    }

    public JsonArray optArray(String key) {
        return getArray(key);
    }

    public JsonArray getList(String key) {
        return getArray(key);
    }

    public JsonArray readArray(String key) {
        return getArray(key);
    }

    /** The value as stored (JsonBuilder/JsonArray for nested ones), or null. */
    public Object opt(String key) {
        // A missing key and an explicit JSON null both give null here; has tells them apart.
        return wrap(obj.opt(key));
    }

    public Object requireValue(String key) {
        return opt(key);
    }

    // ---- writing
    public JsonBuilder putValue(String key, Object value) throws JSONException {
        // As with org.json, a null value removes the key instead of storing it.
        obj.put(key, unwrap(value));
        return this;
    }

    public JsonBuilder put(String key, Object value) throws JSONException {
        return putValue(key, value);
    }

    public JsonBuilder putString(String key, String value) throws JSONException {
        obj.put(key, value);
        return this;
    }

    public JsonBuilder putInt(String key, int value) throws JSONException {
        obj.put(key, value);
        return this;
    }

    public JsonBuilder putLong(String key, long value) throws JSONException {
        obj.put(key, value);
        return this;
    }

    public JsonBuilder putBoolean(String key, boolean value) throws JSONException {
        obj.put(key, value);
        return this;
    }

    /** Adds value to the array under key (creating it), as JSONObject.append does. */
    public JsonBuilder append(String key, Object value) throws JSONException {
        obj.append(key, unwrap(value));
        return this;
    }

    public boolean has(String key) {
        return obj.has(key);
    }

    public boolean containsKey(String key) {
        return obj.has(key);
    }

    public boolean hasKey(String key) {
        return obj.has(key);
    }

    public Object remove(String key) {
        // The removed value comes back wrapped like opt, so a removed JSON null reads as null.
        return wrap(obj.remove(key));
    }

    public Object removeKey(String key) {
        return remove(key);
    }

    public Iterator<String> keys() {
        return obj.keys();
    }

    public int length() {
        return obj.length();
    }

    public int count() {
        return obj.length();
    }

    @Override
    public String toString() {
        // Compact JSON text of obj, with no added whitespace.
        return obj.toString();
    }
}
