/*
 * Holds one health record in one of two shapes, chosen by constructor. The first shape is a raw
 * record with time, value and source. The second is an aggregate with bucket, group, sum, average,
 * maximum, minimum and count. Only time and value have getters.
 */
package com.soltetix.partner.shealth;

/**
 * A health record as the app takes it: a raw record (its time, value and source app) or an
 * aggregate bucket (its start, the sum, average, maximum, minimum and count of the values, and
 * its group).
 */
public final class ADCHealthData {
    private final String datatype;
    private final long time;
    private final float value;
    private final String source;
    private String bucket;
    private String group;
    private double sum, avg, max, min;
    private long count;

    public ADCHealthData(String datatype, long time, float value, String source) {
        this.datatype = datatype;
        this.time = time;
        this.value = value;
        this.source = source;
    }

    /** An aggregate bucket. */
    public ADCHealthData(String datatype, String bucket, String group, double sum, double avg, double max, double min, long count) {
        // Delegating sets time and value to 0 and source to null, so an aggregate never carries
        // raw fields. A raw record leaves bucket and group null and the numbers 0.
        this(datatype, 0, 0, null);
        this.bucket = bucket;
        this.group = group;
        this.sum = sum;
        this.avg = avg;
        this.max = max;
        this.min = min;
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public float getValue() {
        return value;
    }

}
