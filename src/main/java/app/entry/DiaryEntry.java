/*
 * Common contract for diary entries: serialization, a numeric type, position, a done state,
 * copying and change tracking.
 */
package app.entry;

import com.soltetix.contour.BondingCallback;

public interface DiaryEntry extends BondingCallback{
    void setPosition(int position);

    String serialize();

    int getType();

    boolean isDone();

    DiaryEntry copy();

    boolean isChanged();

    void clearChanged();

    int getPosition();

    void markDone();
}
