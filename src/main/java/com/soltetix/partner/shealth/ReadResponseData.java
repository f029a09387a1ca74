/*
 * Pairs a data type with the records read for it; it has no getters.
 */
package com.soltetix.partner.shealth;

import java.util.List;

/**
 * The answer to a read, as JSON: the data type and its records.
 */
public final class ReadResponseData {
    private final String datatype;
    private final List<ADCHealthData> data;

    public ReadResponseData(String datatype, List<ADCHealthData> data) {
        this.datatype = datatype;
        this.data = data;
    }
}
