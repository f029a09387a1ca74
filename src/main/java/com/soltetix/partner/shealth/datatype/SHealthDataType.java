/*
 * Describes one readable data type for a reader. It gives the type name to query, the measured
 * property, the properties to fetch and the group-by fields for aggregates. It also supplies two
 * converters, one per read mode, that turn a row into ADCHealthData.
 */
package com.soltetix.partner.shealth.datatype;

import com.samsung.android.sdk.healthdata.HealthData;
import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.ReadRequest;

import java.util.List;

/**
 * A Samsung Health data type the app reads: its name there, the property it measures, the
 * properties read and the fields its aggregates are grouped by, and how its rows become
 * ADCHealthData (null for a row to leave out).
 */
public abstract class SHealthDataType {
    public abstract String getType();

    public abstract String getPropertyName();

    public abstract String[] getProperties();

    public abstract List<String> getAggregateGroupByFields();

    /**
     * Used for raw reads (aggregation 0). Returning null drops that row.
     */
    public abstract ADCHealthData convertReadResultDataToADCHealthData(ReadRequest request, HealthData data);

    /**
     * Used for bucketed reads. It reads the columns produced by grouping on
     * getAggregateGroupByFields.
     */
    public abstract ADCHealthData convertAggregateReadResultToADCHealthData(ReadRequest request, HealthData data);
}
