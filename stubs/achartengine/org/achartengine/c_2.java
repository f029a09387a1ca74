/*
 * Stand-in for AChartEngine's chart view, which no registry serves: a small replacement written
 * from this app's calls. It draws the series as the renderers say (line, styled points, target
 * band, grid), pans in x by drag, and reports drags and taps to a b_2 listener.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import app.chart.MarkerShape;
import app.chartdata.PointStyleProvider;
import app.chartdata.ReadingsSeries;
import app.chartdata.SeriesCollection;
import app.chartrender.ChartRenderer;
import app.chartrender.GlucoseSeriesRenderer;
import app.chartrender.LineStroke;

public class c_2 extends View {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final SeriesCollection dataset;
    private final ChartRenderer renderer;
    private final Paint paint = new Paint();
    private b_2 dragListener;
    private float downX, lastX;
    private boolean dragged;

    public c_2(Context context, SeriesCollection dataset, ChartRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void setOnDragListener(b_2 listener) {
        dragListener = listener;
    }

    /** Repaints after the data or the renderers changed. */
    public void c() {
        invalidate();
    }

    /** Pans the x range that many days back (forward when negative). */
    public void a(int days) {
        renderer.setXAxisMin(renderer.xAxisMin - days * DAY);
        renderer.setXAxisMax(renderer.xAxisMax - days * DAY);
        invalidate();
    }

    /** Where the point at this x is drawn, in this view; null when no series has it. */
    public Point b(long x) {
        for (ReadingsSeries series : dataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                if (series.getX(i) == x)
                    return new Point((int) toX(x), (int) toY(series.getY(i)));
            }
        }
        return null;
    }

    private float toX(double x) {
        int[] m = renderer.margins;
        return (float) (m[1] + (x - renderer.xAxisMin) / (renderer.xAxisMax - renderer.xAxisMin) * (getWidth() - m[1] - m[3]));
    }

    private float toY(double y) {
        int[] m = renderer.margins;
        return (float) (getHeight() - m[2] - (y - renderer.yAxisMin) / (renderer.yAxisMax - renderer.yAxisMin) * (getHeight() - m[0] - m[2]));
    }

    /**
     * Draws no axis labels, titles or legend, unlike AChartEngine's chart views, which draw those
     * the renderer turns on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(renderer.antialiasing);
        if (renderer.applyBackgroundColor)
            canvas.drawColor(renderer.marginsColor);
        int lines = Math.max(renderer.labelCount, 2);
        paint.setColor(renderer.gridColor);
        for (int i = 1; renderer.showGridY && i < lines; i++) {
            float y = getHeight() * i / (float) lines;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        if (renderer.showAxes) {
            paint.setColor(renderer.axesColor);
            canvas.drawLine(toX(renderer.xAxisMin), toY(renderer.yAxisMin), toX(renderer.xAxisMax), toY(renderer.yAxisMin), paint);
        }
        // Surplus series in either list are skipped silently, where AChartEngine's factory would
        // have thrown on the mismatch when the view was built.
        for (int s = 0; s < dataset.getSeries().size() && s < renderer.seriesRenderers.size(); s++)
            drawSeries(canvas, dataset.getSeries().get(s), renderer.seriesRenderers.get(s));
    }

    private void drawSeries(Canvas canvas, ReadingsSeries series, GlucoseSeriesRenderer r) {
        if (r.targetRanges != null && r.rangeColors != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.rangeColors[1] & 0x00ffffff | 0x20000000);
            canvas.drawRect(0, toY(Math.max(r.targetRanges[1], r.targetRanges[3])), getWidth(),
                    toY(Math.min(r.targetRanges[0], r.targetRanges[2])), paint);
        }
        if (r.lineVisible && series.getItemCount() > 1) {
            Path line = new Path();
            line.moveTo(toX(series.getX(0)), toY(series.getY(0)));
            for (int i = 1; i < series.getItemCount(); i++)
                line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(r.color);
            paint.setStrokeWidth(r.lineWidth);
            paint.setPathEffect(r.stroke == LineStroke.DOTTED ? new DashPathEffect(new float[]{r.lineWidth, r.lineWidth * 2}, 0) : null);
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
        }
        PointStyleProvider style = r.pointStyleProvider;
        for (int i = 0; r.showPoints && i < series.getItemCount(); i++) {
            double x = series.getX(i);
            int colorIndex = style == null ? -1 : style.getPointColor(x);
            paint.setColor(colorIndex >= 0 && r.rangeColors != null ? r.rangeColors[colorIndex] : r.color);
            paint.setStyle(style == null || style.isPointFilled(x) ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            drawPoint(canvas, toX(x), toY(series.getY(i)), r.pointSize / 2,
                    style == null ? r.pointShape : style.getPointShape(x));
        }
    }

    private void drawPoint(Canvas canvas, float x, float y, float radius, MarkerShape shape) {
        if (shape == MarkerShape.DIAMOND) {
            Path diamond = new Path();
            diamond.moveTo(x, y - radius);
            diamond.lineTo(x + radius, y);
            diamond.lineTo(x, y + radius);
            diamond.lineTo(x - radius, y);
            diamond.close();
            canvas.drawPath(diamond, paint);
        } else {
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * A drag pans the x range (when panning is on) and calls c with the new right edge; its
     * release calls a. A tap calls b with the days from the tapped day to the right edge's day.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!renderer.panX || Math.abs(event.getX() - downX) < 10 && !dragged)
                    return true;
                dragged = true;
                double shift = (lastX - event.getX()) / getWidth() * (renderer.xAxisMax - renderer.xAxisMin);
                renderer.setXAxisMin(renderer.xAxisMin + shift);
                renderer.setXAxisMax(renderer.xAxisMax + shift);
                lastX = event.getX();
                invalidate();
                if (dragListener != null)
                    dragListener.c(renderer.xAxisMax);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragListener != null) {
                    if (dragged) {
                        dragListener.a(renderer.xAxisMax);
                    } else {
                        double x = renderer.xAxisMin + event.getX() / getWidth() * (renderer.xAxisMax - renderer.xAxisMin);
                        dragListener.b(app.eventlist.BlurUtil.daysBetween((long) x, (long) renderer.xAxisMax));
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
