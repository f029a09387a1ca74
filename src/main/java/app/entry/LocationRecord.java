/*
 * Holds whether a location was found, and its address, as a type 8 DiaryEntry with the same
 * changed and done flags as the other entries.
 */
package app.entry;

/**
 * Where an event was logged (type 8): whether a location was found, and its address ("" when only
 * an approximate location is known). It serializes as "8;available;address".
 */
public class LocationRecord implements DiaryEntry {
    private boolean available;
    private String address = "";
    private boolean changed;
    private boolean done;
    private int position = -1;

    public boolean isAvailable() {
        return available;
    }

    public String getAddress() {
        return address;
    }

    public void setValues(boolean available, String address) {
        // Equal values leave changed as it was, so only an actual edit raises it.
        if (this.available != available || !this.address.equals(address))
            changed = true;
        this.available = available;
        this.address = address;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        // The flag is written as 1 or 0 and parse treats only "1" as true, so "8;0;" reads back as
        // not available with an empty address; the address comes last and may contain ';'.
        return getType() + ";" + (available ? 1 : 0) + ";" + address;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public DiaryEntry copy() {
        // The copy always starts not done, and it starts changed whenever its values differ from
        // the defaults.
        LocationRecord copy = new LocationRecord();
        copy.setValues(available, address);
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
