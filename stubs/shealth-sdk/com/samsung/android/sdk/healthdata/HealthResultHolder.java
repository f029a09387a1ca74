/*
 * Stand-in for the Samsung Health Data SDK, which no registry serves (see HealthDataStore): the
 * pending result of a request, handed to its listener.
 */
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T> {
    private final T result;

    public interface ResultListener<T> {
        void onResult(T result);
    }

    HealthResultHolder(T result) {
        this.result = result;
    }

    /**
     * Calls the listener at once, synchronously; the SDK calls it later, asynchronously.
     */
    public void setResultListener(ResultListener<T> listener) {
        listener.onResult(result);
    }
}
