/*
 * Stand-in for the Samsung Health Data SDK, which no registry serves (see HealthDataStore): one
 * record, its properties by name.
 */
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

public class HealthData {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void put(String property, Object value) {
        values.put(property, value);
    }

    public Object get(String property) {
        return values.get(property);
    }

    public String getString(String property) {
        Object value = values.get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = values.get(property);
        return value == null ? 0 : ((Number) value).longValue();
    }

    public float getFloat(String property) {
        Object value = values.get(property);
        return value == null ? 0 : ((Number) value).floatValue();
    }
}
