/*
 * Keeps one process-wide table of localized strings, filled from "key|value" lines by
 * initWithSource and read through get, which returns an empty string for unknown keys.
 */
package com.callalin.devcat.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocalizeUtil {
    private static LocalizeUtil instance;
    private Map<String, String> stringTable;

    private LocalizeUtil() {
        this.stringTable = new HashMap<String, String>();
    }

    /**
     * Created on first call and then shared, so strings loaded once are seen by every caller.
     */
    public static LocalizeUtil getInstance(){
        if(instance == null) {
            instance = new LocalizeUtil();
        }
        return instance;
    }

    /**
     * A line must split into exactly two fields: "a|b|c" and "key|" are skipped, and a repeated
     * key overwrites the earlier value.
     */
    public void initWithSource(final String strings) {
        final String[] sourceLines = strings.split("\n");

        for(String line : sourceLines) {
            final String[] keyValue = line.split("\\|");

            if(keyValue.length != 2) {
                Log.w("LocalizeUtil", "invalid key-value string - " + keyValue.length + " - " + line);
                continue;
            }

            String key = keyValue[0];
            String value = keyValue[1];

            this.stringTable.put(key, value);
        }
    }

    public String get(String key) {
        String value = this.stringTable.get(key);
        if(value != null) {
            return value;
        }
        return "";
    }
}
