/*
 * Reads health records from a HealthDataStore for one read request and hands them to a completion
 * callback as a list of ADCHealthData. processReadRequest chooses a discrete read of individual
 * records when aggregation is 0 and an hourly-binned aggregate read otherwise. Both paths resolve
 * a type handler from SHealthDataTypeFactory, check read permission, build a query that starts at
 * the request's last-read time or at the start of today, and convert each returned row through
 * that handler. Every failure before the query starts ends in the callback with an empty list; on
 * success the callback runs later from the resolver's result listener.
 */
package com.soltetix.partner.shealth;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.soltetix.partner.shealth.utils.SHealthPermissionManager;
import com.soltetix.partner.shealth.utils.SHealthUtilityKt;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest;
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest.AggregateFunction;
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest.Builder;
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest.TimeGroupUnit;
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.ArrayList;
import java.util.Date;

import v1.DateUtils;
import v1.LoggerHolder;
import v1.Logger;

/**
 * Holds the context and store that both read paths share; each call makes its own factory lookup,
 * permission manager and resolver, so the object keeps no per-request state.
 */
public final class SHealthDataReader {
    private final Context mContext;
    private final HealthDataStore mStore;

    public SHealthDataReader(Context mContext, HealthDataStore mStore) {
        this.mContext = mContext;
        this.mStore = mStore;
    }

    public final Context getMContext() {
        return this.mContext;
    }

    public final HealthDataStore getMStore() {
        return this.mStore;
    }

    /**
     * Callers get the result only through completion: the three failure paths call it before this
     * method returns, while on success the resolver's result listener calls it later.
     */
    public final void processAggregateReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion) {
        SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
        SHealthDataType healthDataType;
        // A missing factory and an unsupported data type name are treated alike: both fall through
        // to the not-implemented branch.
        if (factory != null) {
            healthDataType = factory.createSHealthDataType(requestData.getDatatype());
        } else {
            healthDataType = null;
        }

        if (healthDataType == null) {
            Logger logger = LoggerHolder.Companion.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "Read Request is not implemented for " + requestData.getDatatype());
            }

            completion.invoke(new ArrayList<ADCHealthData>());
        } else {
            // Permission is checked for the handler's resolved type, not the raw request name, and
            // a refusal is written to both the normal and the error logger before the empty result
            // is delivered.
            SHealthPermissionManager permissionManager = new SHealthPermissionManager(this.mContext, mStore);
            if (!permissionManager.isReadPermissionAcquired(mStore, healthDataType.getType())) {
                Logger logger = LoggerHolder.Companion.getLogger();
                if (logger != null) {
                    logger.log("SamsungHealthProvider", "Read Permission is not provided for " + healthDataType.getType());
                }

                logger = LoggerHolder.Companion.getErrorLogger();
                if (logger != null) {
                    logger.log("SamsungHealthProvider", "Read Permission is not provided for " + healthDataType.getType());
                }

                completion.invoke(new ArrayList<ADCHealthData>());
            } else {
                try {
                    // healthDataType is assigned in two branches, so it is not effectively final
                    // and the lambda cannot capture it. The lambda captures this copy instead.
                    SHealthDataType dataType = healthDataType;
                    // Building and submitting the query sit inside the try so that an exception at
                    // either step becomes an empty result rather than propagating to the caller.
                    AggregateRequest aggregateRequest = this.getAggregateBuildRequest(healthDataType, requestData);
                    HealthDataResolver healthDataResolver = new HealthDataResolver(this.mStore, null);
                    // The listener converts the rows and closes the result before passing the list
                    // on.
                    healthDataResolver.aggregate(aggregateRequest).setResultListener((AggregateResult resultData) -> {
                        completion.invoke(processAggregateResultRecords(dataType, requestData, resultData));
                    });
                } catch (Exception e) {
                    Logger logger = LoggerHolder.Companion.getLogger();
                    if (logger != null) {
                        logger.log("SamsungHealthProvider", "Getting Aggregate Result fails: " + e.getMessage());
                    }

                    logger = LoggerHolder.Companion.getErrorLogger();
                    if (logger != null) {
                        logger.log("SamsungHealthProvider", "Getting Aggregate Result fails: " + e.getMessage());
                    }

                    completion.invoke(new ArrayList<ADCHealthData>());
                }
            }
        }
    }

    /**
     * Builds one aggregate over the handler's single property with five functions whose result
     * aliases prefix the property name; a property named value gives sum_value, avg_value,
     * max_value, min_value and count_value. Rows are binned hourly on start_time and time_offset,
     * with the request's aggregation as the number of hours per bin, and the local time range runs
     * from the start time to the current moment.
     */
    private final AggregateRequest getAggregateBuildRequest(SHealthDataType healthDataType, ReadRequest requestData) {
        long startTime;
        // When DateUtils.parseDate gives null, the window starts at the value from
        // getStartTimeOfToday instead.
        Date readOnDate = DateUtils.parseDate(requestData.getLastreadon());
        if (readOnDate != null) {
            startTime = readOnDate.getTime();
        } else {
            startTime = SHealthUtilityKt.getStartTimeOfToday();
        }

        // Guards against a bin size of 0, which processReadRequest never sends here but a direct
        // call to processAggregateReadRequest could. An aggregation of 6 gives 6-hour bins, and 0
        // gives 1-hour bins.
        int hours = requestData.getAggregation() == 0 ? 1 : requestData.getAggregation();
        Builder aggregateRequestBuilder = new Builder().setDataType(healthDataType.getType()).addFunction(AggregateFunction.SUM, healthDataType.getPropertyName(), "sum_" + healthDataType.getPropertyName()).addFunction(AggregateFunction.AVG, healthDataType.getPropertyName(), "avg_" + healthDataType.getPropertyName()).addFunction(AggregateFunction.MAX, healthDataType.getPropertyName(), "max_" + healthDataType.getPropertyName()).addFunction(AggregateFunction.MIN, healthDataType.getPropertyName(), "min_" + healthDataType.getPropertyName()).addFunction(AggregateFunction.COUNT, healthDataType.getPropertyName(), "count_" + healthDataType.getPropertyName()).setTimeGroup(TimeGroupUnit.HOURLY, hours, "start_time", "time_offset", "binning_time").setLocalTimeRange("start_time", "time_offset", startTime, System.currentTimeMillis());
        // Each extra group-by field is aliased to its own name, so the handler can read it back
        // from the row under the same key; with no fields, rows are split by time bin only.
        for (String group : healthDataType.getAggregateGroupByFields()) {
            aggregateRequestBuilder.addGroup(group, group);
        }

        return aggregateRequestBuilder.build();
    }

    /**
     * A handler may return null for a row it cannot convert; such rows are dropped, so the list
     * can be shorter than the result, or empty.
     */
    private final ArrayList<ADCHealthData> processAggregateResultRecords(SHealthDataType healthDataType, ReadRequest requestData, AggregateResult resultData) {
        ArrayList<ADCHealthData> data = new ArrayList<>();

        for (HealthData healthData : resultData) {
            ADCHealthData healthDataInfo = healthDataType.convertAggregateReadResultToADCHealthData(requestData, healthData);
            if (healthDataInfo != null) {
                data.add(healthDataInfo);
            }
        }
        // the result holds the resolver's cursor until it is closed
        resultData.close();

        return data;
    }

    /**
     * Mirrors the aggregate path step for step; only the query differs, being a plain read of
     * individual records built by getReadRequest and converted by the per-record converter.
     */
    public final void processDiscreteReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion) {
        SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
        SHealthDataType healthDataType;
        if (factory != null) {
            healthDataType = factory.createSHealthDataType(requestData.getDatatype());
        } else {
            healthDataType = null;
        }

        if (healthDataType == null) {
            Logger logger = LoggerHolder.Companion.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "Read Request is not implemented for " + requestData.getDatatype());
            }

            completion.invoke(new ArrayList<ADCHealthData>());
        } else {
            SHealthPermissionManager permissionManager = new SHealthPermissionManager(this.mContext, mStore);
            if (!permissionManager.isReadPermissionAcquired(mStore, healthDataType.getType())) {
                Logger logger = LoggerHolder.Companion.getLogger();
                if (logger != null) {
                    logger.log("SamsungHealthProvider", "Read Permission is not provided for " + healthDataType.getType());
                }

                logger = LoggerHolder.Companion.getErrorLogger();
                if (logger != null) {
                    logger.log("SamsungHealthProvider", "Read Permission is not provided for " + healthDataType.getType());
                }

                completion.invoke(new ArrayList<ADCHealthData>());
            } else {
                try {
                    // A copy for the lambda, for the same reason as in the aggregate path.
                    SHealthDataType dataType = healthDataType;
                    HealthDataResolver.ReadRequest healthDataReadRequest = this.getReadRequest(healthDataType, requestData);
                    HealthDataResolver healthDataResolver = new HealthDataResolver(this.mStore, null);
                    healthDataResolver.read(healthDataReadRequest).setResultListener((ReadResult resultData) -> {
                        completion.invoke(processReadResultRecords(dataType, requestData, resultData));
                    });
                } catch (Exception e) {
                    Logger logger = LoggerHolder.Companion.getLogger();
                    if (logger != null) {
                        logger.log("SamsungHealthProvider", "Getting BG data fails: " + e.getMessage());
                    }

                    logger = LoggerHolder.Companion.getErrorLogger();
                    if (logger != null) {
                        logger.log("SamsungHealthProvider", "Getting BG data fails: " + e.getMessage());
                    }

                    completion.invoke(new ArrayList<ADCHealthData>());
                }
            }
        }
    }

    /**
     * Aggregation 0 means raw records; any other value, including a negative one, goes to the
     * aggregate path and becomes the bin size in hours.
     */
    public final void processReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion) {
        if (requestData.getAggregation() == 0) {
            this.processDiscreteReadRequest(requestData, completion);
        } else {
            this.processAggregateReadRequest(requestData, completion);
        }

    }

    /**
     * The read returns only the handler's listed properties, for records whose time is after the
     * start time, so records from before the last read are not returned again.
     */
    private final HealthDataResolver.ReadRequest getReadRequest(SHealthDataType healthDataType, ReadRequest requestData) {
        long startTime;
        Date readOnDate = DateUtils.parseDate(requestData.getLastreadon());
        if (readOnDate != null) {
            startTime = readOnDate.getTime();
        } else {
            startTime = SHealthUtilityKt.getStartTimeOfToday();
        }

        // Skip records written by this app itself
        Filter appIdFilter = Filter.not(Filter.eq("pkg_name", this.mContext.getPackageName()));
        return new HealthDataResolver.ReadRequest.Builder().setFilter(appIdFilter).setDataType(healthDataType.getType()).setProperties(healthDataType.getProperties()).setTimeAfter(startTime).build();
    }

    /**
     * Same filtering as the aggregate path, using the handler's per-record converter instead of
     * its aggregate one.
     */
    private final ArrayList<ADCHealthData> processReadResultRecords(SHealthDataType healthDataType, ReadRequest requestData, ReadResult resultData) {
        ArrayList<ADCHealthData> data = new ArrayList<>();

        for (HealthData healthData : resultData) {
            ADCHealthData healthDataInfo = healthDataType.convertReadResultDataToADCHealthData(requestData, healthData);
            if (healthDataInfo != null) {
                data.add(healthDataInfo);
            }
        }
        // the result holds the resolver's cursor until it is closed
        resultData.close();

        return data;
    }
}
