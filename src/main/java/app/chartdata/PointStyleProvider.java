/*
 * Per-point styling that a renderer asks for with each point's x: fill, colour index and marker
 * shape, so one series can mix styles.
 */
package app.chartdata;

import app.chart.MarkerShape;

/**
 * Styles each point of a series by its x value.
 */
public interface PointStyleProvider {
    /** Whether the point is drawn filled, or only outlined. */
    boolean isPointFilled(double x);

    /** The point's colour as an index into the renderer's range colours, -1 for the series colour. */
    int getPointColor(double x);

    MarkerShape getPointShape(double x);
}
