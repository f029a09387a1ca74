/*
 * Represents one chart point: a pixel position fixed at construction except for y, display
 * attributes that callers set (color, marker shape and icon, highlight), and a glucose value it
 * can turn into a label. The label comes from asking the shared AppContext for the event at
 * eventIndex, so eventIndex must be set before formatGlucose is called. The Context is held only
 * for string resource lookups.
 */
package app.eventlist;

import android.content.Context;

import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.hk.R;

import app.chart.MarkerShape;

/**
 * One plotted reading: its pixel position plus the time slot and the event index used to look up
 * its record.
 */
public class BgReading  implements BondingCallback {

	private int timeSlot;
	/**
	 * Zero doubles as "no reading": while it is 0.0f, formatGlucose returns null instead of a
	 * label.
	 */
	private float glucoseValue;

	private float positionXValue;
	private float positionYValue;
	/**
	 * -1 means no icon.
	 */
	private int markerIcon = -1;
	private MarkerShape markerShape = MarkerShape.CIRCLE;
	private Context context;
	private boolean highlighted;
	private int color;
	private int eventIndex;
 	public BgReading(Context context,float positionX, float positionY) {
		this.positionXValue = positionX;
		this.positionYValue = positionY;
		this.context = context;
	}

	public int getColor() {

		return color;
	}

	public int getEventIndex() {

		return eventIndex;
	}

	public int getTimeSlot() {
		return timeSlot;
	}

	public int getMarkerIcon() {
		return markerIcon;
	}

	public MarkerShape getMarkerShape() {
		return markerShape;
	}

	/**
	 * Returns null for a zero glucose value. Otherwise, range category 3 of the indexed event
	 * gives the comm_lobtn string and 4 gives comm_hibtn. Any other category formats the stored
	 * value in the unit chosen by the "bgunits" preference.
	 */
	public String formatGlucose() {
		if(glucoseValue == 0.0f){
			return null;
		}
		var manager = com.soltetix.contour.AppContext.getInstance();

		var rangeStatus = manager.getRangeCategory(manager.getEvent(eventIndex));
		if(rangeStatus == 3){
			return context.getResources().getString(R.string.comm_lobtn);
		}else if(rangeStatus == 4){
			return context.getResources().getString(R.string.comm_hibtn);
		}
		return BlurUtil.formatGlucose(glucoseValue, manager.getIntPreference("bgunits"));

	}

	public float getPositionX() {
		return positionXValue;
	}

	public float getPositionY() {
		return positionYValue;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setEventIndex(int eventIndex) {
		this.eventIndex = eventIndex;
	}

	public void setTimeSlot(int timeSlot) {
		this.timeSlot = timeSlot;
	}

	public void setMarkerIcon(int markerIcon) {
		this.markerIcon = markerIcon;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setMarkerShape(MarkerShape markerShape) {
		this.markerShape = markerShape;
	}

	public void setGlucoseValue(float glucoseValue) {
		this.glucoseValue = glucoseValue;
	}

	/**
	 * Only y can change after construction; x stays as the constructor set it.
	 */
	public void setPositionY(float value) {
		positionYValue = value;
	}

}
