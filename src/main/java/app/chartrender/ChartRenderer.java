/*
 * Holds every drawing option of a chart as public fields that the setters only assign, so drawing
 * code can read them directly and no value is checked or clamped. Series renderers keep the order
 * they were added in. Unset fields stay at Java defaults (false, 0, null), except margins, which
 * start at zero on all four sides, and locale, which takes the device default when the renderer is
 * created.
 */
package app.chartrender;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Locale;

/**
 * How a chart is drawn: its series renderers, axes, labels, grid, margins, the visible x and y
 * ranges, and whether it pans or zooms.
 */
public class ChartRenderer {
    public final ArrayList<GlucoseSeriesRenderer> seriesRenderers = new ArrayList<GlucoseSeriesRenderer>();
    public boolean showAxes, showLegend, showGridX, showGridY, showLabels, showCustomGrid, antialiasing;
    public boolean panX, panY, zoomX, zoomY, applyBackgroundColor;
    public int axesColor, labelsColor, marginsColor, gridColor, labelsTextSize, labelCount, xLabels, yLabels, labelsAlign;
    /**
     * setMargins keeps the caller's array itself rather than copying its values, so later writes
     * to that array also change these margins.
     */
    public int[] margins = {0, 0, 0, 0};
    /**
     * Read once at construction; a later change of the device default only takes effect through
     * setLocale.
     */
    public Locale locale = Locale.getDefault();
    public Typeface typeface;
    /**
     * All four start at 0, and no setter checks that a minimum stays below its maximum.
     */
    public double xAxisMin, xAxisMax, yAxisMin, yAxisMax;

    public void addSeriesRenderer(GlucoseSeriesRenderer renderer) { seriesRenderers.add(renderer); }

    public void setShowAxes(boolean show) { showAxes = show; }

    public void setAxesColor(int color) { axesColor = color; }

    public void setLabelsTextSize(int size) { labelsTextSize = size; }

    public void setLabelsColor(int color) { labelsColor = color; }

    public void setLocale(Locale locale) { this.locale = locale; }

    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public void setMarginsColor(int color) { marginsColor = color; }

    /** Top, left, bottom, right, in px. */
    public void setMargins(int[] margins) { this.margins = margins; }

    /**
     * Set per axis, e.g. setPanEnabled(true, false) lets the chart pan along x only.
     */
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }

    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }

    public void setShowLegend(boolean show) { showLegend = show; }

    public void setShowGridX(boolean show) { showGridX = show; }

    public void setShowGridY(boolean show) { showGridY = show; }

    public void setGridColor(int color) { gridColor = color; }

    /**
     * Sets both grid flags at once; a later setShowGridX or setShowGridY can still change one of
     * them alone.
     */
    public void setShowGrid(boolean show) { showGridX = show; showGridY = show; }

    /** How many labels the x axis shows (0: those of setLabelCount). */
    public void setXLabels(int count) { xLabels = count; }

    public void setYLabels(int count) { yLabels = count; }

    /** Labels at the left (0), centre (1) or right (2) of their place. */
    public void setLabelsAlign(int align) { labelsAlign = align; }

    /** Whether the margins are filled with the margins colour. */
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

    public void setShowLabels(boolean show) { showLabels = show; }

    /** Grid lines at the labels' places rather than at round values. */
    public void setShowCustomGrid(boolean show) { showCustomGrid = show; }

    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }

    /** How many labels (and grid lines) an axis gets. */
    public void setLabelCount(int count) { labelCount = count; }

    public void setXAxisMin(double min) { xAxisMin = min; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public void setYAxisMin(double min) { yAxisMin = min; }

    public void setYAxisMax(double max) { yAxisMax = max; }

    public double getYAxisMin() { return yAxisMin; }

    public double getYAxisMax() { return yAxisMax; }
}
