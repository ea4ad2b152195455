/*
 * Serializable record of a key, a value and a country id, plus a selected flag that both
 * constructors leave false; the empty constructor leaves all three strings null.
 */
package com.zendatec.sweetalk.entities;

import java.io.Serializable;

public class Dictionaries implements Serializable {
    private static final long serialVersionUID = 1;
    public String countryId;
    public String key;
    public boolean selected;
    public String value;

    public Dictionaries(String key, String value, String countryId) {
        this.key = key;
        this.value = value;
        this.countryId = countryId;
    }

    public Dictionaries() {
    }
}
