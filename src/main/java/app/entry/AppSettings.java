/*
 * Keeps the readings list's row state in one lazily created instance that every caller shares.
 * setDeleteActive(false) also resets openedRow, so no row is reported open after delete mode
 * closes unless setOpenedRow is called again. Marked rows are kept as a set of list positions.
 * Delete states are kept twice: once in insertion order and once keyed by position.
 */
package app.entry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The readings list's shared row state: which row's delete button is open, the rows marked
 * (expanded), each row's delete state, and the highlighted pill.
 */
public class AppSettings {
    private static AppSettings instance;
    private boolean deleteActive;
    /**
     * -1 means no row; touchedRow and highlightedPill use the same sentinel.
     */
    private int openedRow = -1;
    private int touchedRow = -1;
    private int highlightedPill = -1;
    private boolean pendingChanges;
    private final HashSet<Integer> markedRows = new HashSet<Integer>();
    private final Vector<DeleteRowState> rowStates = new Vector<DeleteRowState>();
    /**
     * Each position maps to the latest state put for it; getRowState returns null for a position
     * that was never put.
     */
    private final HashMap<Integer, DeleteRowState> rowStateByPosition = new HashMap<Integer, DeleteRowState>();

    public static synchronized AppSettings getInstance() {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    /** While a delete button is open, a tap on a pill closes it instead of opening the edit view. */
    public boolean isLocked() {
        return deleteActive;
    }

    public boolean isDeleteActive() {
        return deleteActive;
    }

    /** Closing the delete button leaves no row open. */
    public void setDeleteActive(boolean deleteActive) {
        this.deleteActive = deleteActive;
        if (!deleteActive)
            openedRow = -1;
    }

    /** The list position of the row whose delete button is open, -1 for none. */
    public int getOpenedRow() {
        return openedRow;
    }

    public void setOpenedRow(int openedRow) {
        this.openedRow = openedRow;
    }

    public void setTouchedRow(int touchedRow) {
        this.touchedRow = touchedRow;
    }

    public void setHighlightedPill(int highlightedPill) {
        this.highlightedPill = highlightedPill;
    }

    public boolean hasPendingChanges() {
        return pendingChanges;
    }

    public void applyPendingChanges() {
        pendingChanges = false;
    }

    public boolean isRowMarked(int row) {
        // The set holds list positions, so marking the same row twice leaves one entry.
        return markedRows.contains(row);
    }

    public void markRow(int row) {
        markedRows.add(row);
    }

    public void unmarkRow(int row) {
        // HashSet.remove takes the row value itself, not an index, and does nothing for a row that
        // is not marked.
        markedRows.remove(row);
    }

    /** A rebuilt list shows every row collapsed. */
    public void unmarkRows() {
        markedRows.clear();
    }

    public void addRowState(DeleteRowState state) {
        // Appends in call order and keeps duplicates, unlike the position map.
        rowStates.add(state);
    }

    public void putRowState(int position, DeleteRowState state) {
        rowStateByPosition.put(position, state);
    }

    public DeleteRowState getRowState(int position) {
        return rowStateByPosition.get(position);
    }
}
