/*
 * Stand-in for the Samsung Health Data SDK, which no registry serves: a small replacement written
 * from this app's calls. The Samsung Health app's data on this device is an in-memory store,
 * shared by every HealthDataStore, that holds records by data type and the data types the user
 * allowed this app to read.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthDataStore {
    private static final Map<String, List<HealthData>> records = new HashMap<String, List<HealthData>>();
    private static final Set<String> readable = new HashSet<String>();

    /**
     * The context is ignored, and every instance shares the static records at once; the SDK's
     * store must first connect to the Samsung Health service.
     */
    public HealthDataStore(Context context) {
    }

    /** Samsung Health keeps a record (it records its writer's package as "pkg_name"). */
    public void insert(String dataType, HealthData record) {
        synchronized (records) {
            records.computeIfAbsent(dataType, type -> new ArrayList<HealthData>()).add(record);
        }
    }

    /** The user allows this app to read the data type. */
    public void grantReadPermission(String dataType) {
        synchronized (readable) {
            readable.add(dataType);
        }
    }

    public boolean isReadPermissionGranted(String dataType) {
        synchronized (readable) {
            return readable.contains(dataType);
        }
    }

    /** Samsung Health's data is cleared, and no permission is granted. */
    public void clear() {
        synchronized (records) {
            records.clear();
        }
        synchronized (readable) {
            readable.clear();
        }
    }

    List<HealthData> records(String dataType) {
        synchronized (records) {
            return new ArrayList<HealthData>(records.getOrDefault(dataType, new ArrayList<HealthData>()));
        }
    }
}
