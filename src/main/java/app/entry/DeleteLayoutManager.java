/*
 * Keeps, in one lazily created instance, the geometry the readings list uses to hit-test and draw
 * rows: pill rects per type, pill rects per list position, and row layouts per index. Entries are
 * only replaced and never removed, so a rebuilt list overwrites them position by position.
 */
package app.entry;

import android.graphics.Rect;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Where the rows of the readings list are drawn: the pill's hit rect per row type and per row, the
 * row layouts, and whether a delete button is open or was forced hidden.
 */
public class DeleteLayoutManager {
    private static DeleteLayoutManager instance;
    /**
     * Keyed by type alone: addViewTypeRect and addItemTypeRect both write to this one map, so a
     * view type and an item type with the same number replace each other.
     */
    private final HashMap<Integer, Rect> frontRects = new HashMap<Integer, Rect>();
    /**
     * Keyed by list position; getBackRect looks up by position alone and returns null for a
     * position that was never put.
     */
    private final HashMap<Integer, Rect> backRects = new HashMap<Integer, Rect>();
    /**
     * putRowPosition and putRowLayout both store here by index, and the later call wins.
     */
    private final HashMap<Integer, LinearLayout> rowLayouts = new HashMap<Integer, LinearLayout>();
    private boolean deleteOpen;
    private boolean forceHidden;

    public static synchronized DeleteLayoutManager getInstance() {
        if (instance == null)
            instance = new DeleteLayoutManager();
        return instance;
    }

    /** The pill rect of a list view type. */
    public void addViewTypeRect(Rect rect, int viewType, int index) {
        frontRects.put(viewType, rect);
    }

    /** The pill rect of a row type. */
    public void addItemTypeRect(Rect rect, int itemType, int index) {
        frontRects.put(itemType, rect);
    }

    /** The pill rect of the row at a list position. */
    public void putRect(int index, int type, Rect rect) {
        backRects.put(index, rect);
    }

    public void putRowPosition(int eventPosition, int index, LinearLayout rowLayout) {
        rowLayouts.put(index, rowLayout);
    }

    public void putRowLayout(int index, LinearLayout rowLayout) {
        rowLayouts.put(index, rowLayout);
    }

    public Rect getFrontRect(int type) {
        return frontRects.get(type);
    }

    public Rect getBackRect(int type, int position) {
        return backRects.get(position);
    }

    public LinearLayout getBackLayout(int position, int mode) {
        return rowLayouts.get(position);
    }

    public void setDeleteOpen(boolean deleteOpen) {
        this.deleteOpen = deleteOpen;
    }

    public void setForceHidden(boolean forceHidden) {
        this.forceHidden = forceHidden;
    }
}
