package app.eventlist;

import android.content.Context;

import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.hk.R;

import app.chart.MarkerShape;

/**
 * One plotted reading: its pixel position plus the time slot and category keys used to look up its
 * record.
 */
public class BgReading  implements BondingCallback {

	private int timeSlot;
	private float glucoseValue;

	private float positionXValue;
	private float positionYValue;
	/**
	 * -1 means no selection.
	 */
	private int selectedIndex = -1;
	private MarkerShape markerShape = MarkerShape.CIRCLE;
	private Context context;
	private boolean highlighted;
	private int mealType;
	private int category;
 	public BgReading(Context context,float positionX, float positionY) {
		this.positionXValue = positionX;
		this.positionYValue = positionY;
		this.context = context;
	}

	public int getMealType() {

		return mealType;
	}

	public int getCategory() {

		return category;
	}

	public int getTimeSlot() {
		return timeSlot;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public MarkerShape getMarkerShape() {
		return markerShape;
	}

	/**
	 * Returns null when the value is 0.0, which is treated as unset. Status 3 gives the low label
	 * and 4 the high label. Any other status gives the number formatted in the current "bgunits"
	 * setting.
	 */
	public String formatGlucose() {
		if(glucoseValue == 0.0f){
			return null;
		}
		var manager = com.soltetix.contour.AppContext.getInstance();

		var rangeStatus = manager.getRangeCategory(manager.getEvent(category));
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

	public void setMealType(int mealType) {
		this.mealType = mealType;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setTimeSlot(int timeSlot) {
		this.timeSlot = timeSlot;
	}

	public void setSelectedIndex(int posoition) {
		this.selectedIndex = posoition;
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

	public void setPositionY(float value) {
		positionYValue = value;
	}

}
