/*
 * Stores and reads single configuration values in encrypted form, in two ways. The Context
 * overloads use a named shared-preferences file through SharedPrefsUtils. The String overloads use
 * a JSON object whose text comes from ConfigReader.read. Readers return null on blank arguments,
 * missing data or any Throwable, and writers silently do nothing on failure. The two JSON
 * overloads lock on the class object so a read and an update never run at the same time.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import crypto.EncryptUtils;
import storage.ConfigReader;
import storage.ExternalStorageUtils;
import storage.SharedPrefsUtils;
import text.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a_2 {

    /**
     * 读取 xml 中 key 对应的配置值并解密
     *
     * @param context  上下文
     * @param fileName xml name
     * @param key      从 xml 对应的 key
     * @return 解密后的值
     */
    public static String a(Context context, String fileName, String key) {

        String value = null;

        if (context == null || StringUtils.isBlank(fileName) || StringUtils.isBlank(key)) {
            return value;
        }

        try {
            // The "" default makes a missing key look blank, so it returns null before any
            // decryption is attempted.
            String text = SharedPrefsUtils.getString(context, fileName, key, "");
            if (StringUtils.isBlank(text)) {
                return null;
            }
            // Any failure inside decrypt is caught below and turned into null, so callers cannot
            // tell a bad ciphertext from an absent value.
            value = EncryptUtils.decrypt(EncryptUtils.getKey(), text);
        } catch (Throwable e) {
            value = null;
        }

        return value;
    }

    /**
     * 读取jsonFile的根配置项下的值
     *
     * @param jsonFile json文件名
     * @param key      根配置项名称
     * @return 解密后的值
     */
    public static String a(String jsonFile, String key) {

        // Same class-level lock as the four-argument JSON writer below.
        synchronized (a_2.class) {

            String value = null;

            if (StringUtils.isBlank(jsonFile)
                    || StringUtils.isBlank(key)) {
                return value;
            }

            try {
                String text = ConfigReader.read(jsonFile);
                if (StringUtils.isBlank(text)) {
                    return value;
                }

                JSONObject json = new JSONObject(text);

                // getString throws when the key is absent, and the catch below turns that into a
                // null result.
                String temp = json.getString(key);

                if (!StringUtils.isBlank(temp)) {
                    value = EncryptUtils.decrypt(EncryptUtils.getKey(), temp);
                }

            } catch (Throwable e) {
                value = null;
            }

            return value;
        }
    }

    /**
     * 加密后存到 xml 的 key 下
     */
    public static void a(Context context, String fileName, String key, String value) {

        if (StringUtils.isBlank(fileName) || StringUtils.isBlank(key) || context == null) {
            return;
        }

        try {
            // value is not checked for blank here, unlike fileName and key. Whatever encrypt
            // returns is what gets stored.
            String text = EncryptUtils.encrypt(EncryptUtils.getKey(), value);

            Map<String, String> sets = new HashMap<String, String>();
            sets.put(key, text);
            // A one-entry map is written. Any earlier ciphertext under the same key is replaced.
            SharedPrefsUtils.putStrings(context, fileName, sets);
        } catch (Throwable e) {
        }

    }

    /**
     * 加密配置值，并清除 jsonFile 对应的系统属性和 sdcard 上的文件
     *
     * @param jsonFile json文件名
     * @param key      配置项名称
     * @param value    配置值
     */
    public static void a(String jsonFile, String key, String value) {

        // Same lock as the two-argument JSON reader, so a reader never sees a half-done update.
        synchronized (a_2.class) {

            if (StringUtils.isBlank(jsonFile) || StringUtils.isBlank(key)) {
                return;
            }

            try {

                String temp = ConfigReader.read(jsonFile);

                JSONObject json = new JSONObject();

                if (StringUtils.isNotBlank(temp)) {
                    try {
                        // Unparsable existing content is discarded in favour of an empty object,
                        // so a corrupt source does not block the update.
                        json = new JSONObject(temp);
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                }

                String encrypt = EncryptUtils.encrypt(EncryptUtils.getKey(), value);

                // put replaces any earlier value stored under key.
                json.put(key, encrypt);

                String str = json.toString();

                try {
                    // clearProperty rejects an empty name, but blank names were already turned
                    // away above. Any other error is swallowed so the external-storage step still
                    // runs.
                    System.clearProperty(jsonFile);
                } catch (Throwable e) {
                }
                // sdcard
                if (ExternalStorageUtils.isAvailable()) {
                    // The path is relative to the external storage root. For example, jsonFile
                    // "cfg.json" gives "<root>/.SystemConfig/cfg.json".
                    temp = ".SystemConfig" + File.separator + jsonFile;

                    try {
                        if (ExternalStorageUtils.isAvailable()) {
                            File file = new File(Environment.getExternalStorageDirectory(), temp);
                            // Only a regular file is deleted, and a directory with that name is
                            // left alone.
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }

                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Throwable e) {
            }

        }
    }
}
