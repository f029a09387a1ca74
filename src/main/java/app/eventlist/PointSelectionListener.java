/*
 * Implemented by a screen that shows a reading's page by its index.
 */
package app.eventlist;

/**
 * Opens the page of a reading chosen on a chart.
 */
public interface PointSelectionListener {
    void showPage(int index);
}
