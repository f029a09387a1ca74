/*
 * Process-wide singleton holding the app context, settings lookups, the host callbacks and an
 * in-memory event store mirrored to a JSON file. setContext must come first, because it loads the
 * file and every settings and file method uses the context. Each change to the store goes through
 * eventsChanged, which renumbers ids to positions, recomputes the summary figures and rewrites the
 * whole file. Ids are therefore stable only until the next insert or removal. Screen state such as
 * the selected row, pill mode and terms document is kept here for the screens to share.
 */
package com.soltetix.contour;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltetix.contour.hk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import app.entry.CountryInfo;
import app.entry.DiaryEntry;
import app.entry.EventRecord;
import app.entry.IntPairEntry;
import app.entry.ServiceCallbacks;
import app.eventlist.AppLog;
import app.eventlist.BlurUtil;
import app.eventlist.ChartViewGroup;
import app.eventlist.ReadingEntry;

/**
 * The app's shared state: its context, its settings, the bridge to the host (ServiceCallbacks) and
 * the event store.
 *
 * Settings live in one SharedPreferences store as text; a setting never written reads its default
 * from R.array.setting_defaults ("key=value" items).
 *
 * Events are kept in time order, each with its position as id, and saved in the files directory
 * (events.json: each event's reading type and text, see EventRecord).
 */
public class AppContext {
    /**
     * One day in ms; the summaries count back whole 24-hour spans from now, not calendar days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static AppContext instance;
    private Context context;
    private ServiceCallbacks serviceCallbacks;
    /**
     * Sorted by timestamp; after every change each event's id equals its index.
     */
    private final Vector<EventRecord> events = new Vector<EventRecord>();
    private final HashMap<String, ArrayList<String>> listSettings = new HashMap<String, ArrayList<String>>();
    private Vector<ReadingEntry> listItems = new Vector<ReadingEntry>();
    private ChartViewGroup eventView;
    private int pillMode;
    private int selectedIndex = -1;
    private long manualReadingTime;
    private int eulaPPCode = -1;
    private boolean eulaPPReady;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null)
            instance = new AppContext();
        return instance;
    }

    /** Sets the context and loads the events stored in its files directory. */
    public void setContext(Context context) {
        // The application context, so the static singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
        loadEvents();
    }

    public Context getContext() {
        return context;
    }

    /** The activity in front, which hosts the screens. */
    public MainActivity getActivity() {
        return MainActivity.mainActivity;
    }

    public ServiceCallbacks getServiceCallbacks() {
        return serviceCallbacks;
    }

    public void setServiceCallbacks(ServiceCallbacks serviceCallbacks) {
        this.serviceCallbacks = serviceCallbacks;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getStringPreference(String key) {
        // A stored value wins over the default, even an empty one.
        String value = getPreferences().getString(key, null);
        if (value != null)
            return value;
        for (String item : context.getResources().getStringArray(R.array.setting_defaults)) {
            // The key is matched together with "=", so key "Low" does not match an item
            // "LowBG=..."; the first matching item wins.
            if (item.startsWith(key + "="))
                return item.substring(key.length() + 1);
        }
        // Null when neither a stored value nor a default exists.
        return null;
    }

    /** The setting as a number; 0 when it is missing or not a number. */
    public int getIntPreference(String key) {
        try {
            // parseInt(null) also throws NumberFormatException, so a setting with no value and no
            // default gives 0 as well.
            return Integer.parseInt(getStringPreference(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Locale getLocale() {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public String getPhotoDirectory() {
        return context.getFilesDir() + "/photos/";
    }

    /** The meal usual at that time: 1 breakfast (before 10:00), 2 lunch, 3 dinner (15:00-21:00), 4 snack. */
    public int getDefaultMealType(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Hours 0-3 and 21-23 fall through to snack; e.g. 9:59 gives 1, 10:00 gives 2 and 3:00
        // gives 4.
        if (hour >= 4 && hour < 10)
            return 1;
        if (hour >= 10 && hour < 15)
            return 2;
        if (hour >= 15 && hour < 21)
            return 3;
        return 4;
    }

    // ---- the event store ----

    public int getEventCount() {
        return events.size();
    }

    /** The event with this id (its position), or null. */
    public EventRecord getEvent(int id) {
        return id >= 0 && id < events.size() ? events.get(id) : null;
    }

    /** The n-th entry of a type of the event with this id, or null. */
    public DiaryEntry getEntry(int id, int type, int n) {
        EventRecord event = getEvent(id);
        return event == null ? null : event.getEntry(type, n);
    }

    /**
     * The ids of the events of the days days that end with the day of dayTime, in time order (the
     * second argument is not used).
     */
    public Vector<Integer> getEventIds(long dayTime, int unused, int days) {
        Calendar cal = Calendar.getInstance();
        // The range runs from midnight days-1 days before dayTime's day up to the next midnight.
        // With days 1 it covers that day alone; with days 7 it covers that day and the six before.
        // Calendar arithmetic keeps the days whole across daylight-saving changes.
        cal.setTimeInMillis(BlurUtil.startOfDay(dayTime));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long end = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        Vector<Integer> ids = new Vector<Integer>();
        for (EventRecord event : events) {
            if (event.getTimestamp() >= cal.getTimeInMillis() && event.getTimestamp() < end)
                ids.add(event.getIndex());
        }
        return ids;
    }

    /**
     * Adds an event from its text (EventRecord) in time order and saves the store. A manual
     * reading's time is kept for the readings screen to select; any other event clears it.
     */
    public EventRecord addEvent(int readingType, String content) {
        EventRecord event = EventRecord.parse(readingType, content);
        // Set before the insert: type 1 keeps the event's time, and any other type clears it to 0.
        setManualReadingTime(readingType == 1 ? event.getTimestamp() : 0);
        int i = events.size();
        // Scans back from the end past strictly later events, so an event with an equal time goes
        // after the existing ones. e.g. times 10, 20, 30 and a new 20 insert at index 2. An event
        // newer than all others takes no steps.
        while (i > 0 && events.get(i - 1).getTimestamp() > event.getTimestamp())
            i--;
        events.add(i, event);
        // Renumbers, refreshes the figures and saves, so the returned event's id is already its
        // index.
        eventsChanged();
        return event;
    }

    public void removeEvent(EventRecord event) {
        // The ids of later events shift down by one in eventsChanged.
        events.remove(event);
        eventsChanged();
    }

    /** Saves the store after an event's entries changed. */
    public void eventsChanged() {
        // Ids must be reassigned before anything reads them, since an insert or removal shifts
        // positions.
        for (int i = 0; i < events.size(); i++)
            events.get(i).setId(i);
        updateListSettings();
        try {
            JSONArray array = new JSONArray();
            for (EventRecord event : events)
                array.put(new JSONObject().put("type", event.getReadingType()).put("content", event.serialize()));
            // The whole file is rewritten on every change; try-with-resources closes the stream
            // even when the write fails.
            try (FileOutputStream out = new FileOutputStream(getEventsFile())) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            // A failed save is only logged; memory keeps the change, so the file lags behind until
            // the next successful save.
            AppLog.error("AppContext", "events not saved: " + e);
        }
    }

    private void loadEvents() {
        events.clear();
        File file = getEventsFile();
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Read in file order, which is the saved sorted order; nothing re-sorts here.
                    events.add(EventRecord.parse(item.getInt("type"), item.getString("content")));
                }
            } catch (JSONException | IOException | RuntimeException e) {
                AppLog.error("AppContext", "events not read: " + e);
            }
        }
        // Ids are assigned after a partial load too.
        for (int i = 0; i < events.size(); i++)
            events.get(i).setId(i);
        // The figures are rebuilt but the file is not rewritten on load.
        updateListSettings();
    }

    private File getEventsFile() {
        return new File(context.getFilesDir(), "events.json");
    }

    // ---- glucose ----

    /**
     * 0 below, 1 within, 2 above the target of the reading's meal mark (the after-meal target
     * after a meal, else the before-meal one), 3 LO (below 20 mg/dL), 4 HI (above 600 mg/dL); -1
     * for a note without a reading (type 22), which has no range.
     */
    public int getRangeCategory(EventRecord event) {
        if (event.getReadingType() == 22)
            return -1;
        // A missing glucose entry counts as 0 and so falls under LO.
        CountryInfo glucose = (CountryInfo) event.getEntry(1, 0);
        float value = glucose == null ? 0 : glucose.getValue();
        // LO and HI are checked before the targets, e.g. 15 gives 3 and 650 gives 4 whatever the
        // targets are.
        if (value < 20)
            return 3;
        if (value > 600)
            return 4;
        IntPairEntry mark = (IntPairEntry) event.getEntry(3, 0);
        // Only a mark whose first value is 2 selects the after-meal settings, AfterMealLowBG and
        // AfterMealHighBG; no mark means before-meal.
        String meal = mark != null && mark.getFirst() == 2 ? "AfterMeal" : "BeforeMeal";
        // Targets are compared in mg/dL, like the stored value, and a value equal to a bound
        // counts as within.
        if (value < getIntPreference(meal + "LowBG"))
            return 0;
        if (value > getIntPreference(meal + "HighBG"))
            return 2;
        return 1;
    }

    /** The event's colour on the chart, as an index into the low, in range and high colours. */
    public int getEventColor(EventRecord event) {
        int category = getRangeCategory(event);
        // LO maps to the low colour 0 and HI to the high colour 2; the -1 of a type 22 note passes
        // through unchanged.
        return category == 3 ? 0 : category == 4 ? 2 : category;
    }

    /** A glucose value in mg/dL in the units the user chose (bgunits 1: mmol/L). */
    public double toDisplayGlucose(double value) {
        // 18 mg/dL per mmol/L, e.g. 180 gives 10.0.
        return getIntPreference("bgunits") == 1 ? value / 18.0 : value;
    }

    public double getChartMinValue() {
        return toDisplayGlucose(0);
    }

    /** The charts' top: the meter's highest reading, 600 mg/dL (above it is HI). */
    public double getChartMaxValue() {
        return toDisplayGlucose(600);
    }

    /**
     * The room kept below and above the glucose range of the day charts, in display units: more
     * when they show the insulin and carb rows under the readings.
     */
    public double getGlucoseMargin(boolean insulinRow, boolean carbRow) {
        // e.g. with both rows in mg/dL the margin is 20 + 40 + 40 = 100, which is 5.56 in mmol/L.
        return toDisplayGlucose(20 + (insulinRow ? 40 : 0) + (carbRow ? 40 : 0));
    }

    /** The time of a manual reading the screens should select, 0 for none. */
    public long getManualReadingTime() {
        return manualReadingTime;
    }

    public void setManualReadingTime(long manualReadingTime) {
        this.manualReadingTime = manualReadingTime;
    }

    // ---- the readings list ----

    /** "Today, Wednesday, December 16" for today, else "Monday, December 14". */
    public String getDateTitle(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        DateFormatSymbols dfs = new DateFormatSymbols(getLocale());
        // Indexed with Calendar's constants directly: the weekday array starts at 1 for Sunday,
        // the month array at 0.
        String title = dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)] + ", "
                + dfs.getMonths()[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
        // Year and day of year are both compared, so the same date a year earlier is not taken for
        // today.
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
            title = context.getString(R.string.comm_modaldaytodayhdr) + ", " + title;
        return title;
    }

    /** The title of the day of the event with this id. */
    public String getEventTitleAt(int id) {
        EventRecord event = getEvent(id);
        return event == null ? "" : getDateTitle(event.getTimestamp());
    }

    /**
     * The week block's figures, kept up to date with the store: "currentweek", "previousweek",
     * "currentmonth" and "90days" hold the average glucose (mg/dL) and the count of the readings
     * of the last 7, 14, 30 and 90 days; "lowhighrangeweek" the counts below, within and above
     * target of the last 7 days.
     */
    public HashMap<String, ArrayList<String>> getListSettings() {
        return listSettings;
    }

    private void updateListSettings() {
        listSettings.clear();
        String[] keys = {"currentweek", "previousweek", "currentmonth", "90days"};
        int[] days = {7, 14, 30, 90};
        int[] ranges = new int[3];
        for (int k = 0; k < keys.length; k++) {
            // Window k starts days[k] 24-hour spans before now, so the 14-day figures include the
            // last 7 days.
            long from = System.currentTimeMillis() - days[k] * DAY;
            float sum = 0;
            int count = 0;
            for (EventRecord event : events) {
                CountryInfo glucose = (CountryInfo) event.getEntry(1, 0);
                // Only events with a glucose entry and a reading type of at most 1 are counted.
                if (glucose == null || event.getReadingType() > 1 || event.getTimestamp() < from)
                    continue;
                sum += glucose.getValue();
                count++;
                if (k == 0)
                    ranges[getEventColor(event)]++;
            }
            ArrayList<String> figures = new ArrayList<String>();
            // The average is 0 when there are no readings, which avoids dividing by zero; e.g.
            // readings 100 and 140 give "120.0".
            figures.add(Float.toString(count == 0 ? 0 : sum / count));
            figures.add(Integer.toString(count));
            listSettings.put(keys[k], figures);
        }
        ArrayList<String> counts = new ArrayList<String>();
        for (int count : ranges)
            counts.add(Integer.toString(count));
        listSettings.put("lowhighrangeweek", counts);
    }

    public Vector<ReadingEntry> getListItems() {
        return listItems;
    }

    public void setListItems(Vector<ReadingEntry> listItems) {
        this.listItems = listItems;
    }

    /** The readings screen, which the list's rows call back. */
    public ChartViewGroup getChartViewGroup() {
        return eventView;
    }

    public void setEventView(ChartViewGroup eventView) {
        this.eventView = eventView;
    }

    /** The type of the reading row last inflated: 3 for the big row of the newest reading. */
    public int getPillMode() {
        return pillMode;
    }

    public void setPillMode(int pillMode) {
        this.pillMode = pillMode;
    }

    /** The document the terms screen shows: 1 the EULA, 2 the privacy policy, -1 none. */
    public int getEulaPPCode() {
        return eulaPPCode;
    }

    public void setEulaPPCode(int eulaPPCode) {
        this.eulaPPCode = eulaPPCode;
    }

    /** Whether the document shown has been read, so it can be accepted. */
    public void setEulaPPReady(boolean eulaPPReady) {
        this.eulaPPReady = eulaPPReady;
    }

    /** The id of the event of the row last touched, -1 for none. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedReading(int eventId, int position) {
        selectedIndex = eventId;
    }
}
