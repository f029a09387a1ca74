/*
 * Robolectric tests of the Samsung Health link, run against a HealthDataStore that each test
 * clears and then fills with glucose records. One test builds MainActivity, accepts the import
 * prompt and checks which readings arrive. Another reads the records through SHealthDataReader,
 * both raw and in hourly buckets, and converts the response to JSON. The last checks how the JSON
 * converters treat broken or empty input.
 */
package com.soltetix.partner.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.entry.CountryInfo;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SamsungHealthTest {
    /**
     * The data type name used both for records and for permissions.
     */
    private static final String GLUCOSE = "com.samsung.health.blood_glucose";
    private static final long HOUR = 3600_000L;
    private HealthDataStore store;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new HealthDataStore(context);
        store.clear();
    }

    /**
     * Every record gets time offset 0, so start_time is used as given.
     */
    private void record(long time, float mmol, String app, String mealType) {
        HealthData data = new HealthData();
        data.put("start_time", time);
        data.put("time_offset", 0L);
        data.put("glucose", mmol);
        data.put("pkg_name", app);
        data.put("meal_type", mealType);
        store.insert(GLUCOSE, data);
    }

    private AlertDialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A showing AlertDialog counts as the prompt only if its message equals the
            // comm_shealthtxt string. null means no prompt is showing.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && context.getString(R.string.comm_shealthtxt).equals(
                    org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void theImportIsOfferedOnceAndBringsOtherAppsReadings() {
        long now = System.currentTimeMillis();
        store.grantReadPermission(GLUCOSE);
        // Two records come from another package and one from this app's own package. Only the two
        // from the other package are expected to be imported.
        record(now - 60_000, 5.5f, "com.example.meterapp", "1");
        record(now - 40_000, 7.0f, "com.example.meterapp", "1");
        record(now - 20_000, 6.0f, context.getPackageName(), "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Accepting starts the import, and the looper is then drained so posted work finishes.
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AppContext events = AppContext.getInstance();
        assertEquals(2, events.getEventCount());
        CountryInfo first = (CountryInfo) events.getEntry(0, 1, 0);
        // Event 0 is the oldest record: 5.5 arrives as 99, since 5.5 × 18 = 99.
        assertEquals(99f, first.getValue(), 0.01f);
        assertEquals("HK", first.getSource());
        // The stored answer is why a second MainActivity shows no prompt.
        assertEquals("1", main.GetAppSetting("SHealthPromptAnswered"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(prompt());
    }

    private List<ADCHealthData> read(ReadRequest request) {
        List<ADCHealthData> result = new ArrayList<>();
        // result is read right after this call, so the test relies on the callback running before
        // processReadRequest returns. The callback returns Unit because it implements a Kotlin
        // function type.
        new SHealthDataReader(context, store).processReadRequest(request, data -> {
            result.addAll(data);
            return Unit.INSTANCE;
        });
        return result;
    }

    @Test
    public void anHourlyAggregateSumsAndCountsEachBucketAndGroup() throws Exception {
        // Yesterday's midnight: the start of today minus 24 h.
        long midnight = com.soltetix.partner.shealth.utils.SHealthUtilityKt.getStartTimeOfToday() - 24 * HOUR;
        // Worked buckets: 08:10 (5.0) and 08:40 (7.0) share hour 8 and meal type 1, giving sum 12
        // and count 2. 08:50 (9.0) is hour 8 but type 2, a group of its own. 09:15 (6.0) falls in
        // hour 9. That makes three buckets.
        record(midnight + 8 * HOUR + 10 * 60_000, 5.0f, "com.example.meterapp", "1");
        record(midnight + 8 * HOUR + 40 * 60_000, 7.0f, "com.example.meterapp", "1");
        record(midnight + 8 * HOUR + 50 * 60_000, 9.0f, "com.example.meterapp", "2");
        record(midnight + 9 * HOUR + 15 * 60_000, 6.0f, "com.example.meterapp", "1");
        String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(midnight);
        // An aggregation of 1 gives hourly buckets. The reads below with 0 return the raw records.
        ReadRequest hourly = new ReadRequest("bloodglucose", since, 1);
        // without read permission nothing is read
        assertEquals(0, read(hourly).size());

        store.grantReadPermission(GLUCOSE);
        JSONArray buckets = new JSONObject(ADCSHInputDataKt.convertResponseDataToJsonStr(
                new ReadResponseData("bloodglucose", read(hourly)))).getJSONArray("data");
        assertEquals(3, buckets.length());
        assertEquals(12.0, buckets.getJSONObject(0).getDouble("sum"), 1e-6);
        assertEquals(2, buckets.getJSONObject(0).getInt("count"));
        assertEquals(9.0, buckets.getJSONObject(1).getDouble("max"), 1e-6);
        assertEquals("2", buckets.getJSONObject(1).getString("group"));
        assertEquals(1, buckets.getJSONObject(2).getInt("count"));
        // The != holds when exactly one of the two labels ends in 09:00, so buckets 0 and 2 fall
        // in different hours.
        assertTrue(buckets.getJSONObject(2).getString("bucket").endsWith("09:00")
                != buckets.getJSONObject(0).getString("bucket").endsWith("09:00"));

        // A raw read returns all four records, while a data type with no records returns none.
        assertEquals(4, read(new ReadRequest("bloodglucose", since, 0)).size());
        assertEquals(0, read(new ReadRequest("steps", since, 0)).size());
    }

    @Test
    public void badRequestJsonGivesTheEmptyModelAndNoJsonGivesNull() {
        // Truncated JSON gives a model whose read list is null rather than null itself. An empty
        // string gives null.
        ConnectionRequestData broken = ADCSHInputDataKt.convertJsonToConnectionRequestData("{\"read\": [");
        assertNull(broken.getRead());
        assertNull(ADCSHInputDataKt.convertJsonToConnectionRequestData(""));
        // The write converter does the same with truncated JSON, giving a model whose data is
        // null.
        assertNull(ADCSHInputDataKt.convertJsonToWriteRequestData("{\"data\": 5").getData());
        assertNull(ADCSHInputDataKt.convertJsonToReadRequestDataList("not json"));
        assertEquals("bloodglucose", ADCSHInputDataKt.convertJsonToReadRequestDataList(
                "{\"read\":[{\"datatype\":\"bloodglucose\",\"aggregation\":2}]}").get(0).getDatatype());
    }
}
