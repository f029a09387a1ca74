/*
 * Carries one read of a data type: its request name, the time to read from and the aggregation,
 * all fixed at construction.
 */
package com.soltetix.partner.shealth;

/**
 * A read of one data type: since lastreadon ("yyyy-MM-dd HH:mm:ss", null for today), raw records
 * (aggregation 0) or buckets of that many hours.
 */
public final class ReadRequest {
    private final String datatype;
    private final String lastreadon;
    /**
     * 0 asks for raw records. A positive value asks for buckets of that many hours; for example,
     * 24 gives one bucket per day.
     */
    private final int aggregation;

    public ReadRequest(String datatype, String lastreadon, int aggregation) {
        this.datatype = datatype;
        this.lastreadon = lastreadon;
        this.aggregation = aggregation;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getLastreadon() {
        return lastreadon;
    }

    public int getAggregation() {
        return aggregation;
    }
}
