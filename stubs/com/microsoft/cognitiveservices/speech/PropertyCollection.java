/*
 * Stand-in for the Microsoft Cognitive Services Speech SDK (com.microsoft.cognitiveservices.speech),
 * which cannot be had here. Only the members the app calls; recognition, translation and synthesis
 * are handed on to Debian's pocketsphinx, apertium and espeak-ng (see LocalSpeechEngines).
 */
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

public class PropertyCollection {
    private final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

    public PropertyCollection set(PropertyId id, String value) {
        values.put(id, value);
        return this;
    }

    public String getProperty(PropertyId id) {
        String v = values.get(id);
        return v == null ? "" : v;
    }
}
