package app.eventlist;

import android.graphics.Point;

/**
 * Finds where an event is drawn on the screen.
 */
public interface PositionResolver {
    /** The screen point of the event with this index. */
    Point getPointFor(int eventIndex);
}
