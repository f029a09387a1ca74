/*
 * Holds a chart series as (x, y) pairs in insertion order; remove shifts later points down by one,
 * and the index accessors throw IndexOutOfBoundsException outside 0 to getItemCount() - 1.
 */
package app.chartdata;

import java.util.ArrayList;

/**
 * A titled series of chart points (x, y), kept in the order added.
 */
public class ReadingsSeries {
    private final String title;
    /**
     * Each point is a two-element array, x at index 0 and y at index 1.
     */
    private final ArrayList<double[]> points = new ArrayList<double[]>();

    public ReadingsSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public void clear() {
        points.clear();
    }

    public void remove(int index) {
        points.remove(index);
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
