/*
 * Holds the data type, unit and records of a write request. The lists are kept as passed.
 */
package com.soltetix.partner.shealth;

import java.util.List;

/**
 * A write request as JSON: the data type, the unit of the values, and the records.
 */
public final class WriteRequestData {
    private final String datatype;
    /**
     * Unlike datatype and data, unit has no getter.
     */
    private final String unit;
    private final List<ADCHealthData> data;

    public WriteRequestData(String datatype, String unit, List<ADCHealthData> data) {
        this.datatype = datatype;
        this.unit = unit;
        this.data = data;
    }

    public String getDatatype() {
        return datatype;
    }

    public List<ADCHealthData> getData() {
        return data;
    }
}
