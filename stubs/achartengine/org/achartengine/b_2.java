/*
 * Stand-in for AChartEngine's chart drag listener, which no registry serves: a small replacement
 * written from this app's calls (see c_2 for when each is called).
 */
package org.achartengine;

public interface b_2 {
    /** The drag ended with x the right edge of the chart: select there and move the chart to it. */
    void a(double x);

    /** The chart was tapped on a day that many days before the right edge's day. */
    void b(int daysOffset);

    /** The chart is being dragged with x the right edge: select there, leave the chart as dragged. */
    void c(double x);
}
