/*
 * Checks that reading a parsed reply with JsonBuilder and JsonArray never throws. The first test
 * covers missing keys, JSON null, wrong types, numbers sent as strings and out-of-range indexes.
 * The second checks that nested builders and arrays are written as JSON, and that the constructor,
 * unlike the getters, does throw on text that is not JSON.
 */
package com.alvotor.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

/**
 * Reading a reply never throws: what is missing, null or of another type comes back as null, 0,
 * "" or the default asked for, and numbers sent as strings are read as numbers.
 */
public class JsonBuilderTest {

    @Test
    public void gettersGiveDefaultsInsteadOfThrowing() throws JSONException {
        // The id is 2^53 + 1, which a double cannot hold exactly, so getLong must read the string
        // with every digit kept.
        JsonBuilder json = new JsonBuilder("{\"name\":\"Ann\",\"age\":\"31\",\"id\":\"9007199254740993\","
                + "\"none\":null,\"user\":{\"city\":\"Oslo\"},\"list\":[{\"a\":1},[2],\"x\"]}");

        assertNull(json.getString("missing"));
        assertNull(json.getString("none"));
        assertEquals("def", json.getString("missing", "def"));
        assertEquals("", json.optString("missing"));
        assertEquals(0, json.getInt("missing"));
        // "name" holds "Ann", which is not a number, so optInt falls back to 7.
        assertEquals(7, json.optInt("name", 7));
        assertEquals(31, json.getInt("age"));
        assertEquals(9007199254740993L, json.getLong("id"));
        // Asking for an object where a string sits, or an array where an object sits, gives null
        // rather than a type error.
        assertNull(json.getJsonObject("name"));
        assertNull(json.getArray("user"));
        assertEquals("Oslo", json.getObject("user").getString("city"));

        JsonArray list = json.getArray("list");
        assertEquals(3, list.length());
        assertEquals(1, list.getObject(0).getInt("a"));
        assertTrue(list.get(1) instanceof JsonArray);
        // Index 2 holds a string and index 9 is past the end; both give null, and optStringAt
        // gives "".
        assertNull(list.getObject(2));
        assertNull(list.getObject(9));
        assertEquals("", list.optStringAt(9));
    }

    @Test
    public void nestedValuesAreWrittenAsJson() throws JSONException {
        JsonBuilder inner = new JsonBuilder().putString("k", "v");
        JsonBuilder json = new JsonBuilder().putValue("inner", inner).putValue("arr", new JsonArray().addValue(inner));
        assertEquals("{\"inner\":{\"k\":\"v\"},\"arr\":[{\"k\":\"v\"}]}", json.toString());
        try {
            new JsonBuilder("not json");
            fail();
        } catch (JSONException expected) {
        }
    }
}
