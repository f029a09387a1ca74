/*
 * Converts logbook events between their stored text and objects. parse reads the header and passes
 * each further line to parseEntry, which picks the entry class by the line's leading type code,
 * and serialize writes the same form back. Entries keep insertion order, and addEntry gives each
 * one an index among the entries of its own type, counted the same way that getEntry and
 * getEntryCount count. The reading type is not part of the text, so parse must be given it.
 */
package app.entry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One event of the logbook: when it happened, its reading type (0 meter reading, 1 manual reading,
 * 22 note without a reading) and its diary entries. Its id is its position in the app's time-ordered
 * event list.
 *
 * As text (addNewItemToDB's content, and the stored form) an event is a header line, the time in
 * epoch milliseconds with ";1" added when it was logged in airplane mode, then one line per entry,
 * each its entry's serialize() text.
 */
public class EventRecord {
    /**
     * Set through setId and read back through getIndex; 0 until setId is called.
     */
    private int id;
    private final int readingType;
    private final long timestamp;
    private final boolean airplaneMode;
    private final ArrayList<DiaryEntry> entries = new ArrayList<DiaryEntry>();
    private ValueHolder valueHolder;

    public EventRecord(int readingType, long timestamp, boolean airplaneMode) {
        this.readingType = readingType;
        this.timestamp = timestamp;
        this.airplaneMode = airplaneMode;
    }

    /** Builds an event from its text; a line that is no known entry is skipped. */
    public static EventRecord parse(int readingType, String content) {
        // Content without a newline is a header alone and yields an event with no entries.
        String[] lines = content.split("\n");
        // "5000;1" gives time 5000 in airplane mode, while "5000" alone, or any second field other
        // than "1", means not airplane mode; a header that is not a long number makes
        // Long.parseLong throw NumberFormatException.
        String[] header = lines[0].trim().split(";");
        EventRecord event = new EventRecord(readingType, Long.parseLong(header[0]),
                header.length > 1 && header[1].equals("1"));
        for (int i = 1; i < lines.length; i++) {
            // Only an unknown type code returns null and is skipped; a known code with missing or
            // non-numeric fields throws instead.
            DiaryEntry entry = parseEntry(lines[i]);
            if (entry != null)
                event.addEntry(entry);
        }
        return event;
    }

    private static DiaryEntry parseEntry(String line) {
        if (line.startsWith("<<UTSTART>>")) {
            int end = line.indexOf("<<UTEND>>@");
            String label = line.substring(11, end);
            String[] f = line.substring(end + 10).split("@");
            MeasurementEntry m = new MeasurementEntry();
            m.setValues(label, Float.parseFloat(f[0]), unitOf(f[1]), f[2].equals("1"), Float.parseFloat(f[3]));
            return m;
        }
        // Limit 2 splits off only the type code, so each case gets the rest of the line whole.
        String[] f = line.split(";", 2);
        String rest = f.length > 1 ? f[1] : "";
        switch (f[0]) {
            case "1":
                String[] c = rest.split(";", 2);
                CountryInfo glucose = new CountryInfo();
                glucose.setValues(Float.parseFloat(c[0]), c.length > 1 ? c[1] : "");
                return glucose;
            case "3":
                // No limit here: "3;4;7" gives the pair 4 and 7, and any further fields are
                // ignored.
                String[] p = rest.split(";");
                IntPairEntry mark = new IntPairEntry();
                mark.setValues(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
                return mark;
            case "4":
                NoteEntry note = new NoteEntry();
                // The markers are stripped, so a note written with them comes back without them.
                note.setText(rest.replace("<<UTSTART>>", "").replace("<<UTEND>>", ""));
                return note;
            case "5":
                // Limit 4 keeps ';' inside the name: "5;2;30;min;a;b" gives level 2, value 30,
                // unit "min" and name "a;b", passed in setValues' order of level, name, value,
                // unit.
                String[] e = rest.split(";", 4);
                ExerciseRecord exercise = new ExerciseRecord();
                exercise.setValues(Integer.parseInt(e[0]), e[3], Integer.parseInt(e[1]), e[2]);
                return exercise;
            case "6":
                // "6;12.5;Bread" gives amount 12.5 and name "Bread"; a line with no name field
                // throws ArrayIndexOutOfBoundsException.
                String[] k = rest.split(";", 2);
                CarbRecord carbs = new CarbRecord();
                carbs.setValues(k[1], Float.parseFloat(k[0]));
                return carbs;
            case "8":
                String[] l = rest.split(";", 2);
                LocationRecord location = new LocationRecord();
                // Only "1" counts as available, so "8;0;" gives not available with an empty
                // address.
                location.setValues(l[0].equals("1"), l[1]);
                return location;
            case "16":
                TextEntry text = new TextEntry();
                // Takes the whole rest of the line, so the text may contain ';'.
                text.setText(rest);
                return text;
            default:
                return null;
        }
    }

    /** The unit whose serialized name this is (MeasurementEntry); an unknown name is kept as it is. */
    private static String unitOf(String unitName) {
        // Matches by index: the name at UNIT_NAMES[i] maps to units[i], and the first match wins.
        String[] units = app.eventlist.BlurUtil.getUnits();
        for (int i = 0; i < units.length; i++) {
            if (com.soltetix.contour.BondingCallback.UNIT_NAMES[i].equals(unitName))
                return units[i];
        }
        return unitName;
    }

    /** The event as text, in the form parse reads. */
    public String serialize() {
        // Mirrors parse: time 5000 in airplane mode with one food of 12.5 becomes
        // "5000;1\n6;12.5;Bread".
        StringBuilder text = new StringBuilder(Long.toString(timestamp));
        if (airplaneMode)
            text.append(";1");
        for (DiaryEntry entry : entries)
            text.append('\n').append(entry.serialize());
        return text.toString();
    }

    public void addEntry(DiaryEntry entry) {
        // The index is counted before the add, so the first food gets 0 and the second gets 1,
        // whatever entries of other types lie between them.
        entry.setPosition(getEntryCount(entry.getType()));
        entries.add(entry);
    }

    /** The n-th entry of the type, or null. */
    public DiaryEntry getEntry(int type, int n) {
        for (DiaryEntry entry : entries) {
            // The post-decrement counts matches down: for n = 1 the first match sees 1 and fails,
            // and the second sees 0 and is returned; a negative n never matches and gives null.
            if (entry.getType() == type && n-- == 0)
                return entry;
        }
        return null;
    }

    public int getEntryCount(int type) {
        int count = 0;
        for (DiaryEntry entry : entries) {
            if (entry.getType() == type)
                count++;
        }
        return count;
    }

    public ArrayList<DiaryEntry> getEntries() {
        return entries;
    }

    /** The carbs of all the event's foods. */
    public float getCarbTotal() {
        float total = 0;
        for (DiaryEntry entry : entries) {
            // Foods of 12.5 and 30 give 42.5; an event with no foods gives 0.
            if (entry.getType() == 6)
                total += ((CarbRecord) entry).getAmount();
        }
        return total;
    }

    /** The hour of the day the event happened. */
    public int getTimeSlot() {
        // Uses the device's default time zone and hours 0 to 23, so an event at 23:30 local time
        // falls in slot 23.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(java.util.Calendar.HOUR_OF_DAY);
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public int getReadingType() {
        return readingType;
    }

    public boolean isAirplaneMode() {
        return airplaneMode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Times are kept as the device's local clock showed them. */
    public long getLocalTime() {
        return timestamp;
    }

    /** The event's x value on the readings chart: its time. */
    public double getPointX() {
        return timestamp;
    }

    public int getIndex() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** "readingType@time@yyyy-MM-dd HH:mm:ss", the key reminders are saved under. */
    public String getEventId() {
        // The date part is formatted in the device's default time zone with Locale.US, so the same
        // event gets a different key if the time zone changes.
        return readingType + "@" + timestamp + "@"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
