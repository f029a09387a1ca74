/*
 * Ordered series of one chart; getSeries returns the live list, so edits to that list change what
 * the collection holds.
 */
package app.chartdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The series a chart draws, in order.
 */
public class SeriesCollection {
    private final ArrayList<ReadingsSeries> series = new ArrayList<ReadingsSeries>();

    public void addSeries(ReadingsSeries readingsSeries) {
        series.add(readingsSeries);
    }

    public List<ReadingsSeries> getSeries() {
        return series;
    }
}
