package com.alvotor.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array. Reading never throws: an index out of range or a value of another type gives
 * null, 0 or "".
 */
public class JsonArray {
    public final JSONArray arr;

    public JsonArray() {
        arr = new JSONArray();
    }

    public JsonArray(String text) throws JSONException {
        arr = new JSONArray(text);
    }

    public JsonArray(JSONArray arr) {
        this.arr = arr == null ? new JSONArray() : arr;
    }

    public int length() {
        return arr.length();
    }

    public int size() {
        return arr.length();
    }

    public int count() {
        return arr.length();
    }

    /** The element (JsonBuilder/JsonArray for nested ones), or null. */
    public Object get(int index) {
        return JsonBuilder.wrap(arr.opt(index));
    }

    public JsonBuilder getObject(int index) {
        Object v = arr.opt(index);
        return v instanceof JSONObject ? new JsonBuilder((JSONObject) v) : null;
    }

    public JsonBuilder getJsonObject(int index) {
        return getObject(index);
    }

    public JsonBuilder optJsonObject(int index) {
        return getObject(index);
    }

    public JsonBuilder optObject(int index) {
        return getObject(index);
    }

    public JsonBuilder objectAt(int index) {
        return getObject(index);
    }

    public JsonBuilder getBuilder(int index) {
        return getObject(index);
    }

    /** The element as text, or null when there is none. */
    public String getString(int index) {
        return JsonBuilder.asString(arr.opt(index), null);
    }

    public String optStringAt(int index) {
        return JsonBuilder.asString(arr.opt(index), "");
    }

    public JsonArray put(Object value) {
        arr.put(JsonBuilder.unwrap(value));
        return this;
    }

    /** Sets the element at index, padding with nulls up to it (as JSONArray.put(int, Object)). */
    public JsonArray put(int index, Object value) throws JSONException {
        arr.put(index, JsonBuilder.unwrap(value));
        return this;
    }

    public JsonArray addValue(Object value) {
        return put(value);
    }

    @Override
    public String toString() {
        return arr.toString();
    }
}
