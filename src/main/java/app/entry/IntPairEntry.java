/*
 * Diary entry holding two integers, serialized as type 3 and both values joined by semicolons; for
 * example, 5 and 7 give "3;5;7". Each setter raises the changed flag only when a value actually
 * differs, and clearChanged lowers it. The entry is also a context wrapper built from the static
 * context field, which must be set before the no-argument constructor runs.
 */
package app.entry;

import android.content.Context;
import android.os.Build;

import app.eventlist.BlurUtil;
import app.eventlist.LocaleContextWrapper;

public class IntPairEntry extends LocaleContextWrapper implements DiaryEntry {
    private int first = 0;
    private int second = 0;
    private boolean changed;
    private int position = -1;
    // context handed to the superclass by the no-argument constructor
    static Context context;
    public IntPairEntry(){
        super(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            // On Android N and later, only the part of the locale code before the first underscore
            // is kept, so "de_AT" becomes "de". A code with no underscore is used whole.
            base = LocaleContextWrapper.wrap(base,
                    BlurUtil.getLocaleCode(base).split("_")[0]);
        }
        super.attachBaseContext(base);
    }
    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        return getType()+";"+first+";"+second;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isDone() {
        // This type never reports done, and markDone does nothing for it.
        return false;
    }

    @Override
    public DiaryEntry copy() {
        // The copy starts at zero, so setValues marks it changed whenever either value is
        // non-zero. It is not an exact clone of the change state.
        IntPairEntry copy = new IntPairEntry();
        copy.setValues(first, second);
        copy.setPosition(position);
        return copy;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        if (this.first != first)
            changed = true;
        this.first = first;
    }

    @Override
    public void clearChanged() {
        this.changed = false;
    }

    public void setValues(int first, int second) {
        if (this.first != first || this.second != second)
            changed = true;
        this.first = first;
        this.second = second;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void markDone() {}

    public void setSecond(int second) {
        if (this.second != second)
            changed = true;
        this.second = second;
    }
}
