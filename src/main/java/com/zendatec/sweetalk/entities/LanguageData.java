package com.zendatec.sweetalk.entities;

import android.content.res.Resources;

import com.zendatec.sweetalk.activity.APP;

import app.country.LocaleResources;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lookup tables between language codes, their display names and their flag pictures, built once
 * from the app's locale list (app.country.LocaleResources). A code is the hyphen form ("en-US");
 * the bare language ("en") maps like the first locale of that language. A flag is named by its
 * drawable name ("us"), which is also the key of its picture on the flag host.
 */
public class LanguageData {
    private static final LanguageData instance = new LanguageData();

    /** code -> display name */
    public static final HashMap<String, String> codeToName = new HashMap<String, String>();
    /** display name -> flag drawable name */
    public static final HashMap<String, String> nameToIcon = new HashMap<String, String>();
    /** code -> flag name */
    public static final HashMap<String, String> langIcons = new HashMap<String, String>();
    /** display name -> code */
    public static final HashMap<String, String> langCodes = new HashMap<String, String>();
    /** code (or bare language) -> key of the tables below (the full code) */
    public static final HashMap<String, String> keyByCode = new HashMap<String, String>();
    /** key -> flag name */
    public static final HashMap<String, String> imageByKey = new HashMap<String, String>();
    /** key -> display name */
    public static final HashMap<String, String> labelByKey = new HashMap<String, String>();

    public static LanguageData getInstance() {
        return instance;
    }

    /** Fills the tables in the current language of the app; later calls do nothing. */
    public static synchronized void load() {
        if (!codeToName.isEmpty()) {
            return;
        }
        Resources res = APP.getInstance().getResources();
        ArrayList<String> codes = LocaleResources.getLocaleCodes();
        ArrayList<Integer> names = LocaleResources.getLocaleNameResIds();
        for (int i = 0; i < codes.size() && i < names.size(); i++) {
            String code = codes.get(i);
            String name = res.getString(names.get(i));
            String flag = res.getResourceEntryName(LocaleResources.getFlagResByLocale(code));
            put(code, code, name, flag);
            int dash = code.indexOf('-');
            if (dash > 0 && !keyByCode.containsKey(code.substring(0, dash))) {
                put(code.substring(0, dash), code, name, flag);
            }
        }
    }

    private static void put(String code, String key, String name, String flag) {
        codeToName.put(code, name);
        langIcons.put(code, flag);
        keyByCode.put(code, key);
        if (!langCodes.containsKey(name)) {
            langCodes.put(name, key);
        }
        nameToIcon.put(name, flag);
        imageByKey.put(key, flag);
        labelByKey.put(key, name);
    }
}
