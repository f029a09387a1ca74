/*
 * Single callback that shows a snooze prompt with an id, title, message and flag.
 */
package app.entry;

public interface SnoozeDialogListener {
    void showSnoozePromptDialog(int id, String title, String message, boolean tag);
}
