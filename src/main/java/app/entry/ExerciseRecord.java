/*
 * Holds one exercise as a type 5 DiaryEntry and maps its level to a string resource for display;
 * setValues raises changed only when one of the four values differs.
 */
package app.entry;

import com.soltetix.contour.hk.R;

/**
 * An exercise (type 5): its level (0 none, 1 light, 2 moderate, 3 intense), name, value and unit.
 * It serializes as "5;level;value;unit;name".
 */
public class ExerciseRecord implements DiaryEntry {
    /**
     * Indexed by level; slot 0 holds 0, which names no resource, so callers must skip the label
     * for level 0.
     */
    private static final int[] LEVEL_LABELS = {0, R.string.comm_lightbtn, R.string.comm_moderatebtn,
            R.string.comm_intensebtn};
    private int level;
    private String name = "";
    private int value;
    private String unit = "";
    private boolean changed;
    private boolean done;
    private int position = -1;

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    /** The label of the level; level 0 has none. */
    public int getLevelLabelRes() {
        // A level outside 0 to 3 throws ArrayIndexOutOfBoundsException here, because setValues
        // does not check the range.
        return LEVEL_LABELS[level];
    }

    public int getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public void setValues(int level, String name, int value, String unit) {
        if (this.level != level || !this.name.equals(name) || this.value != value || !this.unit.equals(unit))
            changed = true;
        this.level = level;
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        // Value comes before unit and the name comes last, e.g. "5;2;30;min;Walk", so parse's
        // limit of 4 lets the name contain ';'.
        return getType() + ";" + level + ";" + value + ";" + unit + ";" + name;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public DiaryEntry copy() {
        // The copy always starts not done, and it starts changed whenever its values differ from
        // the defaults.
        ExerciseRecord copy = new ExerciseRecord();
        copy.setValues(level, name, value, unit);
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
