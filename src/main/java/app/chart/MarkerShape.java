/*
 * Two marker shapes; GlucoseSeriesRenderer starts with CIRCLE until setPointShape changes it.
 */
package app.chart;

/**
 * How a point is drawn on the charts: a circle, or a diamond for manual readings.
 */
public enum MarkerShape {
    CIRCLE,
    DIAMOND
}
