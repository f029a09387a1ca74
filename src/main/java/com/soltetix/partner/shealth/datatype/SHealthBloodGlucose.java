/*
 * Maps Samsung Health blood glucose rows to ADCHealthData. A raw row gives its start time, its
 * glucose value and the package that wrote it. An aggregate row gives its binning time, its meal
 * type as the group, and the glucose sum, average, maximum, minimum and count.
 */
package com.soltetix.partner.shealth.datatype;

import com.samsung.android.sdk.healthdata.HealthData;
import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.ReadRequest;

import java.util.Collections;
import java.util.List;

/**
 * Samsung Health's blood glucose (mmol/L), grouped by its meal type.
 */
public class SHealthBloodGlucose extends SHealthDataType {
    @Override
    public String getType() {
        return "com.samsung.health.blood_glucose";
    }

    @Override
    public String getPropertyName() {
        return "glucose";
    }

    @Override
    public String[] getProperties() {
        return new String[]{"start_time", "time_offset", "glucose", "pkg_name"};
    }

    @Override
    public List<String> getAggregateGroupByFields() {
        return Collections.singletonList("meal_type");
    }

    @Override
    public ADCHealthData convertReadResultDataToADCHealthData(ReadRequest request, HealthData data) {
        // A row with no glucose value yields null, which per the base contract means the row is
        // left out.
        if (data.get("glucose") == null)
            return null;
        return new ADCHealthData(request.getDatatype(), data.getLong("start_time"), data.getFloat("glucose"), data.getString("pkg_name"));
    }

    @Override
    public ADCHealthData convertAggregateReadResultToADCHealthData(ReadRequest request, HealthData data) {
        // Each aggregate column is cast to Number and then widened, so any numeric type the store
        // returns is accepted. The count becomes a long. The group is read from meal_type, the
        // same field getAggregateGroupByFields names.
        return new ADCHealthData(request.getDatatype(), data.getString("binning_time"), data.getString("meal_type"),
                ((Number) data.get("sum_glucose")).doubleValue(), ((Number) data.get("avg_glucose")).doubleValue(),
                ((Number) data.get("max_glucose")).doubleValue(), ((Number) data.get("min_glucose")).doubleValue(),
                ((Number) data.get("count_glucose")).longValue());
    }
}
