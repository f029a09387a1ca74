/*
 * Stand-in for the Samsung Health Data SDK, which no registry serves (see HealthDataStore): reads
 * the store's records of a data type, filtered, or aggregates them in time buckets and groups.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HealthDataResolver {
    private static final long HOUR = 60L * 60 * 1000;
    private final HealthDataStore store;

    /**
     * The handler is ignored in this stub, and results are built at once on the calling thread; in
     * the SDK, the handler gives the thread on which result callbacks run.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> rows = new ArrayList<HealthData>();
        for (HealthData record : store.records(request.dataType)) {
            if (record.getLong("start_time") <= request.timeAfter || (request.filter != null && !request.filter.test(record)))
                continue;
            HealthData row = new HealthData();
            for (String property : request.properties)
                row.put(property, record.get(property));
            rows.add(row);
        }
        return new HealthResultHolder<ReadResult>(new ReadResult(rows));
    }

    /** Buckets of the local time (start_time + time_offset), then groups, each with its functions' values. */
    public HealthResultHolder<AggregateResult> aggregate(AggregateRequest request) {
        Map<String, List<HealthData>> buckets = new LinkedHashMap<String, List<HealthData>>();
        long width = request.amount * HOUR;
        SimpleDateFormat binning = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        binning.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (HealthData record : store.records(request.dataType)) {
            long local = record.getLong(request.timeProperty) + record.getLong(request.offsetProperty);
            if (local < request.begin || local >= request.end)
                continue;
            StringBuilder key = new StringBuilder(binning.format(new Date(request.begin + (local - request.begin) / width * width)));
            for (String[] group : request.groups)
                key.append('\n').append(record.getString(group[0]));
            buckets.computeIfAbsent(key.toString(), k -> new ArrayList<HealthData>()).add(record);
        }
        List<HealthData> rows = new ArrayList<HealthData>();
        for (Map.Entry<String, List<HealthData>> bucket : buckets.entrySet()) {
            String[] key = bucket.getKey().split("\n", -1);
            HealthData row = new HealthData();
            row.put(request.timeAlias, key[0]);
            for (int g = 0; g < request.groups.size(); g++)
                row.put(request.groups.get(g)[1], key[g + 1]);
            for (Object[] function : request.functions)
                row.put((String) function[2], compute((AggregateRequest.AggregateFunction) function[0], (String) function[1], bucket.getValue()));
            rows.add(row);
        }
        return new HealthResultHolder<AggregateResult>(new AggregateResult(rows));
    }

    private static Object compute(AggregateRequest.AggregateFunction function, String property, List<HealthData> records) {
        double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        for (HealthData record : records) {
            double value = record.getFloat(property);
            sum += value;
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        switch (function) {
            case SUM: return sum;
            case AVG: return sum / records.size();
            case MAX: return max;
            case MIN: return min;
            default: return (long) records.size();
        }
    }

    public static class Filter {
        private final String property;
        private final Object value;
        private final Filter negated;

        private Filter(String property, Object value, Filter negated) {
            this.property = property;
            this.value = value;
            this.negated = negated;
        }

        public static Filter eq(String property, Object value) {
            return new Filter(property, value, null);
        }

        public static Filter not(Filter filter) {
            return new Filter(null, null, filter);
        }

        boolean test(HealthData record) {
            return negated != null ? !negated.test(record) : value.equals(record.get(property));
        }
    }

    public static class ReadRequest {
        private String dataType;
        private Filter filter;
        private String[] properties = new String[0];
        private long timeAfter;

        public static class Builder {
            private final ReadRequest request = new ReadRequest();

            public Builder setDataType(String dataType) { request.dataType = dataType; return this; }

            public Builder setFilter(Filter filter) { request.filter = filter; return this; }

            public Builder setProperties(String[] properties) { request.properties = properties; return this; }

            public Builder setTimeAfter(long time) { request.timeAfter = time; return this; }

            public ReadRequest build() { return request; }
        }
    }

    public static class AggregateRequest {
        private String dataType;
        private final List<Object[]> functions = new ArrayList<Object[]>();
        private final List<String[]> groups = new ArrayList<String[]>();
        private int amount = 1;
        private String timeProperty, offsetProperty, timeAlias;
        private long begin, end;

        public enum AggregateFunction { SUM, AVG, MAX, MIN, COUNT }

        /**
         * Only HOURLY exists here, and setTimeGroup ignores its unit argument, so buckets are
         * always whole hours times the amount; the SDK's enum also has minute, day, week and month
         * units.
         */
        public enum TimeGroupUnit { HOURLY }

        public static class Builder {
            private final AggregateRequest request = new AggregateRequest();

            public Builder setDataType(String dataType) { request.dataType = dataType; return this; }

            public Builder addFunction(AggregateFunction function, String property, String alias) {
                request.functions.add(new Object[]{function, property, alias});
                return this;
            }

            public Builder setTimeGroup(TimeGroupUnit unit, int amount, String timeProperty, String offsetProperty, String alias) {
                request.amount = amount;
                request.timeProperty = timeProperty;
                request.offsetProperty = offsetProperty;
                request.timeAlias = alias;
                return this;
            }

            /**
             * The time and offset property names passed here are ignored in this stub: begin and
             * end are tested against the properties given to setTimeGroup, whereas the SDK uses
             * the ones named here.
             */
            public Builder setLocalTimeRange(String timeProperty, String offsetProperty, long begin, long end) {
                request.begin = begin;
                request.end = end;
                return this;
            }

            public Builder addGroup(String property, String alias) {
                request.groups.add(new String[]{property, alias});
                return this;
            }

            public AggregateRequest build() { return request; }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> rows;

        ReadResult(List<HealthData> rows) { this.rows = rows; }

        @Override
        public Iterator<HealthData> iterator() { return rows.iterator(); }

        /** Releases the rows read, as the SDK releases its cursor. */
        public void close() { rows.clear(); }
    }

    public static class AggregateResult implements Iterable<HealthData> {
        private final List<HealthData> rows;

        AggregateResult(List<HealthData> rows) { this.rows = rows; }

        @Override
        public Iterator<HealthData> iterator() { return rows.iterator(); }

        /** Releases the rows read, as the SDK releases its cursor. */
        public void close() { rows.clear(); }
    }
}
