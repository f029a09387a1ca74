/*
 * Diary entry for a labelled reading with a unit, a limit and a flag. Its unit strings come from
 * BlurUtil.getUnits and are matched case-insensitively. setValues replaces all fields, marks the
 * entry changed if any differ, resets done and, for the first unit, rounds the value to one
 * decimal. The formatting methods choose precision by unit and then swap the dot for the default
 * locale's decimal separator. serialize instead writes the raw float text and a unit name from
 * UNIT_NAMES.
 */
package app.entry;

import android.content.Context;

import com.soltetix.contour.hk.R;

import app.eventlist.BlurUtil;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MeasurementEntry implements DiaryEntry {
    private String label;
    private String unit;
    private float value;
    private float limit;
    private boolean flagged = false;
    private boolean changed;
    private boolean done = false;
    private int position = -1;
    String[] units = BlurUtil.getUnits();

    /**
     * Formats with a US locale so that the dot parses back under any device locale; for example,
     * 5.46 becomes "5.5" and then 5.5f.
     */
    private void applyPrecision() {
        if (unit.equalsIgnoreCase(units[0])) {
            value = Float.parseFloat(String.format(new Locale("en","US"), "%.1f", this.value));
        }
    }

    /**
     * A unit that matches none of the first three strings maps to index 3 of UNIT_NAMES.
     */
    private String unitName() {
        int unit_id;

        if (this.unit.equalsIgnoreCase(units[0]))
            unit_id = 0;
        else if (this.unit.equalsIgnoreCase(units[1]))
            unit_id = 1;
        else if (this.unit.equalsIgnoreCase(units[2]))
            unit_id = 2;
        else
            unit_id = 3;

        return BondingCallback.UNIT_NAMES[unit_id];
    }

    /**
     * Whole values print without decimals, so 7.0 gives "7"; any fraction gets one decimal, so 7.5
     * gives "7.5".
     */
    public static String formatValue(float val_f)
    {
        int val_i = (int)val_f;
        String val = String.format("%d", val_i);

        // if decimal value exists, print one decimal
        if (val_f % 1 != 0)
            val = String.format("%.1f", val_f);

        // Any dot left after formatting becomes the default locale's separator; for example, "7.5"
        // becomes "7,5" where that separator is a comma.
        char seperator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        val = val.replace(".", ""+seperator);

        return val;
    }

    public boolean isMarked() {
        return flagged;
    }

    public float getValue() {
        return value;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String serialize() {
        int flag = flagged ? 1 : 0;
        return "<<UTSTART>>" + label + "<<UTEND>>@" + value + "@" + unitName() + "@" + flag + "@" + limit;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    @Override
    public DiaryEntry copy() {
        MeasurementEntry copy = new MeasurementEntry();
        copy.setValues(label, value, unit, flagged, limit);
        copy.setPosition(position);
        return copy;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    public int indexOfUnit() {
        // the last matching unit wins; -1 if none matches
        int index = -1;

        for (int i=0; i < units.length; i++) {
            if (this.unit.equalsIgnoreCase(units[i]))
                index = i;
        }

        return index;
    }

    /**
     * Units other than units[0] and units[2] show only the integer part, truncated toward zero, so
     * 4.9 gives "4". units[0] shows one decimal when the value has a fraction. units[2] shows a .5
     * fraction with one decimal and any other fraction with two, so 2.5 gives "2.5" and 2.25 gives
     * "2.25".
     */
    public String formatValueText() {
        String valueText = "";
        int val_i = (int) this.value;
        valueText = String.format("%d", val_i);

        if (unit.equalsIgnoreCase(units[0])) {
            float val_f = this.value;
            if (val_f % 1 == 0)
                valueText = String.format("%d", (int) val_f);
            else
                valueText = String.format("%.1f", val_f);
        } else if (unit.equalsIgnoreCase(units[2])) {
            float val_f = this.value;
            // The remainder keeps the value's sign, so -2.5 yields -0.5, fails the 0.5 test and
            // gets two decimals.
            if ((val_f % 1) == 0)
                valueText = String.format("%d", (int) val_f);
            else if((val_f % 1) == (float) 0.5)
                valueText = String.format("%.1f", val_f);
            else
                valueText = String.format("%.2f", val_f);
        }

        char seperator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        valueText = valueText.replace(".", ""+seperator);

        return valueText;
    }

    @Override
    public void clearChanged() {
        this.changed = false;
    }

    /**
     * Uses the same precision rules as formatValueText, with the unit after a space. For units[0],
     * the shown unit is the comm_uunits string resource rather than the stored unit, which needs
     * the AppContext instance to hold a context.
     */
    public String formatWithUnit() {
        String formatted = String.format("%d %s", (int) this.value, this.unit);

        if (unit.equalsIgnoreCase(units[0])) {
            Context c = AppContext.getInstance().getContext();
            String displayUnit = c.getString(R.string.comm_uunits);
            float val_f = this.value;
            if (val_f % 1f == 0)
                formatted = String.format("%d %s", (int) val_f, displayUnit);
            else
                formatted = String.format("%.1f %s", val_f, displayUnit);
        } else if (unit.equalsIgnoreCase(units[2])) {
            float val_f = this.value;
            if ((val_f % 1) == 0)
                formatted = String.format("%d %s", (int) val_f, unit);
            else if ((val_f % 1) == (float) 0.5)
                formatted = String.format("%.1f %s", val_f, unit);
            else
                formatted = String.format("%.2f %s", val_f, unit);
        }
        // The replacement covers the whole string, so a dot inside the unit text also becomes the
        // separator.
        char seperator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        formatted = formatted.replace(".", ""+seperator);

        return formatted;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void markDone() {
        this.done = true;
    }

    /**
     * Returns the same unit text that formatWithUnit appends: the comm_uunits resource for
     * units[0], otherwise the stored unit.
     */
    public String getDisplayUnit() {
        if (unit.equalsIgnoreCase(units[0]))
            return AppContext.getInstance().getContext().getString(R.string.comm_uunits);
        return unit;
    }

    /**
     * Only entries whose unit is units[0] can match. The label is then compared case-insensitively
     * with each KNOWN_LABELS entry.
     */
    public boolean matchesKnownLabel() {
        if (indexOfUnit() == 0) {
            for (int i = 0; i < BondingCallback.KNOWN_LABELS.length; i++) {
                if (label.equalsIgnoreCase(BondingCallback.KNOWN_LABELS[i]))
                    return true;
            }
        }
        return false;
    }

    public void setValues(String label, float value, String unit, boolean flagged, float limit) {

        // On a fresh instance this.label is null, so the first test is already true and this.unit
        // is never read. The label argument itself must not be null.
        if (!label.equalsIgnoreCase(this.label) || this.value != value ||
                !this.unit.equalsIgnoreCase(unit) || this.flagged != flagged || this.limit != limit)
            this.changed = true;

        this.label = label;
        this.value = value;
        this.unit = unit;
        this.flagged = flagged;
        this.limit = limit;

        // Any new values clear done, so isDone reports false until markDone is called again.
        this.done = false;
        // Rounding runs after the change check, so that check sees the unrounded value. With 5.5
        // stored from 5.46, passing 5.46 again still marks the entry changed.
        applyPrecision();
    }

    public float getLimit() {
        return limit;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        // Unlike serialize, this uses the raw unit string, omits flag and limit, and ends with a
        // trailing separator.
        return this.label + "<<i>>" + this.value + "<<i>>" + this.unit + "<<i>>";
    }
}
