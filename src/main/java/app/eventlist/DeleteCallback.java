/*
 * Callbacks for the list: a deletion's outcome and the position of a toggled row.
 */
package app.eventlist;

/**
 * Told when a list row is expanded or collapsed, and when the list scrolls.
 */
public interface DeleteCallback {
    void onDeleteCompleted(boolean deletedSuccessfully);

    void onRowToggled(int position);
}
