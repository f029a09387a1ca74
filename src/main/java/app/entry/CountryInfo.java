package app.entry;

/**
 * The glucose value of an event (type 1), in mg/dL, with the code of the source that measured it
 * ("HK" for the partner app). It serializes as "1;value;source".
 */
public class CountryInfo implements DiaryEntry {
    private float value;
    private String countryCode = "";
    private boolean changed;
    private boolean done;
    private int position = -1;

    public float getValue() {
        return value;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setValues(float value, String countryCode) {
        if (this.value != value || !this.countryCode.equals(countryCode))
            changed = true;
        this.value = value;
        this.countryCode = countryCode;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        return getType() + ";" + value + ";" + countryCode;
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
        CountryInfo copy = new CountryInfo();
        copy.setValues(value, countryCode);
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
