/*
 * Holds one row of a readings list. A row is either a plain row with a title or text, or a row
 * backed by an event record, from which the glucose value and marker type are copied when it is
 * built. getReading prefers the current copy of the record from AppContext, looked up by index.
 * getDisplayTime formats the record's time according to the TimeFormat preference and falls back
 * to the stored text for rows without a record.
 */
package app.eventlist;

import android.graphics.Point;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;

import app.entry.CountryInfo;
import app.entry.EventRecord;
import app.entry.IntPairEntry;

import java.util.Calendar;

public class ReadingEntry implements BondingCallback {
    private Point anchorPoint;
    private float glucose;
    private long timestamp;
    private String title;
    private String text;
    private String label;
    private int type;
    private int position;
    private EventRecord reading;
    private boolean flagged;
    private boolean visible;
    private boolean enabled;
    private int pointIndex;
    private int markerType;
    private int offset;
    private boolean selected;


    /**
     * Starts visible and enabled, with position and point index at -1 and timestamp at 0.
     */
    public ReadingEntry(int type){
        this.visible = true;
        this.anchorPoint = new Point();
        this.position = -1;
        this.enabled = true;
        this.timestamp = 0;
        this.pointIndex = -1;
        this.offset = 0;
        this.type = type;
    }

    /**
     * Title rows are created with type 1.
     */
    public ReadingEntry(String title){
        this(1);
        this.title = title;
    }

    public ReadingEntry(EventRecord reading, int position){
        this.visible = true;
        this.anchorPoint = new Point();
        this.position = -1;
        this.enabled = true;
        this.timestamp = 0;
        this.pointIndex = -1;
        this.offset = 0;
        if (position == 0) {
            this.type = 0;
        }
        this.position = position;
        this.loadReading(reading, position);
    }

    /**
     * The reading must be non-null, since its entries are read right away. Entry (1, 0) supplies
     * the glucose value, which stays 0 when absent; entry (3, 0) supplies the marker type as its
     * first value, 0 when absent.
     */
    private void loadReading(EventRecord r, int pos){
        this.setReading(r);
        CountryInfo ci = (CountryInfo)this.reading.getEntry(1, 0);
        if(ci != null) {
            this.glucose = ci.getValue();
        }

        IntPairEntry pair = (IntPairEntry)this.reading.getEntry(3, 0);
        if(pair == null) {
            this.markerType = 0;
        } else {
            this.markerType = pair.getFirst();
        }

    }

    public void setEnabled(boolean b){
        this.enabled = b;
    }

    public void setTimestamp(long t){
        this.timestamp = t;
    }

    public void setText(String t){
        this.text = t;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setFlagged(boolean b){
        this.flagged = b;
    }

    public boolean isVisible(){
        return this.visible;
    }

    /**
     * Returns the record AppContext holds now for the same index, so edits made after construction
     * show; the stored record is used when the lookup finds nothing. The cached glucose and
     * markerType are not refreshed by this.
     */
    public EventRecord getReading(){
        if(this.reading != null){
            EventRecord er = AppContext.getInstance().getEvent(this.reading.getIndex());
            return er == null ? this.reading : er;
        } else {
            return this.reading;
        }
    }

    public int getPosition(){
        return this.position;
    }

    public int getPointIndex(){
        return this.pointIndex;
    }

    public String getLabel(){
        return this.label;
    }

    public int getType(){
        return this.type;
    }

    public int getOffset(){
        return this.offset;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public float getGlucose(){
        return this.glucose;
    }

    public String getTitle(){
        return this.title;
    }

    public String getDisplayTime(){
        if(this.reading != null){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(this.reading.getTimestamp());
            // A TimeFormat of 0 or less gives a 12-hour clock where hour 0 reads as 12, so 00:05
            // gives "12:05" and 13:07 gives " 1:07". Otherwise a 24-hour clock is used, so 9:30
            // gives " 9:30"; %2d pads single-digit hours with a space.
            if(AppContext.getInstance().getIntPreference("TimeFormat") <= 0) {
                int hour = c.get(Calendar.HOUR);
                return String.format("%2d:%02d", hour == 0 ? 12 : hour, c.get(Calendar.MINUTE));
            } else {
                return String.format("%2d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
        } else {
            return this.text;
        }
    }

    public boolean isFlagged(){
        return this.flagged;
    }

    /**
     * This is the value set through setTimestamp, separate from the record's own time.
     */
    public long getTimestamp(){
        return this.timestamp;
    }

    public void setVisible(boolean b){
        this.visible = b;
    }

    public void setReading(EventRecord r){
        this.reading = r;
    }

    public void setPointIndex(int index){
        this.pointIndex = index;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setOffset(int offset){
        this.offset = offset;
    }

    /** The id of the entry's event, -1 for rows without one. */
    public int getEntryId(){
        return this.reading == null ? -1 : this.reading.getIndex();
    }

    /** Marks the entry as the one the user last touched. */
    public void markSelected(){
        this.selected = true;
    }
}
