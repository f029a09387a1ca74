/*
 * Stand-in for AChartEngine's chart factory, which no registry serves: a small replacement written
 * from this app's calls. It builds the chart view (c_2) over the app's own series and renderers.
 */
package org.achartengine;

import android.content.Context;

import app.chartdata.SeriesCollection;
import app.chartrender.ChartRenderer;

public class a_2 {
    /** A chart of times of day: x values are times in ms (the format is the labels', which it does not draw). */
    public static c_2 b(Context context, SeriesCollection dataset, ChartRenderer renderer, String format) {
        // No series-count check, unlike AChartEngine's ChartFactory, which throws
        // IllegalArgumentException when dataset and renderer differ.
        return new c_2(context, dataset, renderer);
    }

    /** A time chart: x values are times in ms (the format is the labels', which it does not draw). */
    public static c_2 c(Context context, SeriesCollection dataset, ChartRenderer renderer, String format) {
        return new c_2(context, dataset, renderer);
    }
}
