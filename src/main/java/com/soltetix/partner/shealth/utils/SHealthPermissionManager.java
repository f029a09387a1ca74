package com.soltetix.partner.shealth.utils;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

/**
 * Which Samsung Health data types the user allowed the app to read.
 */
public class SHealthPermissionManager {
    /**
     * Answers whether read access to a data type has been granted.
     */
    public SHealthPermissionManager(Context context, HealthDataStore store) {
    }

    public boolean isReadPermissionAcquired(HealthDataStore store, String dataType) {
        // Asks the store passed to this call; the constructor keeps nothing.
        return store.isReadPermissionGranted(dataType);
    }
}
