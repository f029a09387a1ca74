/*
 * Holds one glucose value and its source code as a type 1 DiaryEntry, tracking whether setValues
 * changed either value and whether the entry was marked done.
 */
package app.entry;

/**
 * The glucose value of an event (type 1), in mg/dL, with the code of the source that measured it
 * ("HK" for the partner app). It serializes as "1;value;source".
 */
public class CountryInfo implements DiaryEntry {
    private float value;
    /**
     * EventRecord.parse passes an empty source when the line has no third field.
     */
    private String source = "";
    private boolean changed;
    private boolean done;
    private int position = -1;

    public float getValue() {
        return value;
    }

    public String getSource() {
        return source;
    }

    public void setValues(float value, String source) {
        // Compared as floats, so 120 and 120.0 are equal and setting the same value again leaves
        // changed as it was.
        if (this.value != value || !this.source.equals(source))
            changed = true;
        this.value = value;
        this.source = source;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        // Value 120 serializes as "1;120.0;" followed by the source; parse splits with limit 2, so
        // the source may contain ';'.
        return getType() + ";" + value + ";" + source;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public DiaryEntry copy() {
        // The copy starts changed whenever its values differ from the defaults, and always starts
        // not done.
        CountryInfo copy = new CountryInfo();
        copy.setValues(value, source);
        copy.setPosition(position);
        return copy;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public void clearChanged() {
        changed = false;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void markDone() {
        done = true;
    }
}
