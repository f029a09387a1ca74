/*
 * Holds one food's name and carb amount as a DiaryEntry; setValues raises the changed flag only
 * when a value actually differs, and only clearChanged lowers it again.
 */
package app.entry;

/**
 * A food with its carbs (type 6). It serializes as "6;amount;name".
 */
public class CarbRecord implements DiaryEntry {
    private String name = "";
    private float amount;
    private boolean changed;
    private boolean done;
    /**
     * Index among the event's foods, assigned by EventRecord.addEntry (0 for the first food); -1
     * until then.
     */
    private int position = -1;

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }

    public void setValues(String name, float amount) {
        if (this.amount != amount || !this.name.equals(name))
            changed = true;
        this.name = name;
        this.amount = amount;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        // Float formatting gives e.g. "6;12.5;Bread"; the name comes last so that
        // EventRecord.parse can keep any ';' inside it.
        return getType() + ";" + amount + ";" + name;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public DiaryEntry copy() {
        // The copy sets its values over the defaults, so it starts changed whenever they differ,
        // and it always starts not done.
        CarbRecord copy = new CarbRecord();
        copy.setValues(name, amount);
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
