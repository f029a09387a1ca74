/*
 * Describes one zoom chart cell; x, amount and type are fixed at construction, while posY and
 * dayIndex start at 0 and are set afterwards.
 */
package app.entry;

/**
 * A cell of the zoom chart's insulin or carb row: its x, the amount it shows, and the index of the
 * reading it belongs to.
 */
public class OverlayPoint {
    /**
     * Values for type; the constructor accepts any int without checking it.
     */
    public static final int TYPE_INSULIN = 1;
    public static final int TYPE_CARB = 2;
    private final float posX;
    private final float amount;
    private final int type;
    private float posY;
    private int dayIndex;

    public OverlayPoint(float x, float amount, int type) {
        this.posX = x;
        this.amount = amount;
        this.type = type;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public int getType() {
        return type;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    /** The amount as text, e.g. "4.5"; null for none. */
    public String getLabel() {
        // A zero amount yields null, so the cell shows no text; any other amount is formatted by
        // MeasurementEntry.formatValue.
        return amount == 0 ? null : MeasurementEntry.formatValue(amount);
    }
}
