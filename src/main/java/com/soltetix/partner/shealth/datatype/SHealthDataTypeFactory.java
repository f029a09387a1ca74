/*
 * Resolves a request's data type name to its SHealthDataType through one shared factory.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

/**
 * The data types the app reads by their request name: "bloodglucose".
 */
public final class SHealthDataTypeFactory {
    public static final Companion Companion = new Companion();
    private static SHealthDataTypeFactory instance;

    public static final class Companion {
        /**
         * Lazily creates the single factory. The lock on Companion keeps two threads from each
         * creating one. Both arguments go unused.
         */
        public synchronized SHealthDataTypeFactory getInstance(Context context, HealthDataStore store) {
            if (instance == null)
                instance = new SHealthDataTypeFactory();
            return instance;
        }
    }

    /** The data type, or null for one the app does not read. */
    public SHealthDataType createSHealthDataType(String datatype) {
        // Each call builds a new SHealthBloodGlucose. Any other name, including null, yields null,
        // because the constant is the receiver of equals.
        return "bloodglucose".equals(datatype) ? new SHealthBloodGlucose() : null;
    }
}
