/*
 * Pairs a list row's delete state with its DeleteTableViewRow, which getRow hands back; the row is
 * fixed at construction.
 */
package app.entry;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soltetix.contour.editview.DeleteTableViewRow;

/**
 * The delete state of one list row, built from its value, reading type, pill mode and layouts;
 * the rows read back its DeleteTableViewRow.
 */
public class DeleteRowState {
    private final DeleteTableViewRow row;

    public DeleteRowState(int value, int readingType, int pillMode, RelativeLayout front, DeleteTableViewRow row,
                          LinearLayout rowLayout, Object tag) {
        this.row = row;
    }

    public DeleteTableViewRow getRow() {
        return row;
    }
}
