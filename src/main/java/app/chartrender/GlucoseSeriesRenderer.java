/*
 * Holds the drawing options of one glucose series as public fields with plain setters. The colour
 * index a PointStyleProvider returns picks from rangeColors, whose order setRangeColors fixes as 0
 * low, 1 in range, 2 high; targetRanges keeps the four limits in the order setTargetRanges takes
 * them. If no setters are called, points are shown, the line is hidden, the marker is a circle and
 * lines are width 1 with no stroke pattern.
 */
package app.chartrender;

import app.chart.MarkerShape;
import app.chartdata.PointStyleProvider;

/**
 * How a glucose series is drawn: its line, its points (each styled by the provider, coloured with
 * the range colours) and the target ranges behind them.
 */
public class GlucoseSeriesRenderer {
    public int color;
    public float pointSize;
    public MarkerShape pointShape = MarkerShape.CIRCLE;
    /** After-meal low and high, before-meal low and high. */
    public double[] targetRanges;
    public int[] rangeColors;
    public PointStyleProvider pointStyleProvider;
    public boolean lineVisible;
    public boolean showPoints = true;
    public LineStroke stroke;
    public float lineWidth = 1;
    public double fillLimit;

    public void setColor(int color) { this.color = color; }

    public void setPointSize(float pointSize) { this.pointSize = pointSize; }

    public void setPointShape(MarkerShape pointShape) { this.pointShape = pointShape; }

    public void setTargetRanges(double afterLow, double afterHigh, double beforeLow, double beforeHigh) {
        // Each call replaces the whole array, so the renderer holds only the latest four limits.
        targetRanges = new double[]{afterLow, afterHigh, beforeLow, beforeHigh};
    }

    public void setRangeColors(int low, int inRange, int high) { rangeColors = new int[]{low, inRange, high}; }

    public void setPointStyleProvider(PointStyleProvider provider) { pointStyleProvider = provider; }

    public void setLineVisible(boolean lineVisible) { this.lineVisible = lineVisible; }

    public void setShowPoints(boolean showPoints) { this.showPoints = showPoints; }

    public void setStroke(LineStroke stroke) { this.stroke = stroke; }

    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    /** Points up to this x are filled (see PointStyleProvider.isPointFilled). */
    public void setFillLimit(double fillLimit) { this.fillLimit = fillLimit; }
}
