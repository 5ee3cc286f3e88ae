/*
 * Keeps arbitrary objects under string keys in a HashMap; get returns null both for an absent key
 * and for a stored null.
 */
package com.zalrirel.android.util;

import java.util.HashMap;
import java.util.Map;

public class ValueStore {

    private Map<String, Object> values = new HashMap<>();

    public ValueStore() {
    }

    public Object get(String key) {
        return this.values.get(key);
    }

    public void put(String key, Object value) {
        // Null, empty and whitespace-only keys are rejected, so "  " throws while " a" is kept
        // with its space.
        if(key == null || key.trim().length() == 0) throw new RuntimeException("invalid key [" + key + "]");
        this.values.put(key, value);
    }
}
