package app.eventlist;

/**
 * Sizes shared between the screens.
 */
public class ViewMetrics {
    /** How much taller the readings chart is than its layout made it, in px. */
    public static int chartHeightOffset;
}
