/*
 * Diary entry holding free text, serialized as type 16, a semicolon and the text. A text that
 * differs ignoring case marks the entry modified and not done. hasText becomes true on the first
 * non-empty text and stays true until reset.
 */
package app.entry;

public class TextEntry implements DiaryEntry {
    private String text = "";
    private boolean hasText;
    private boolean modified = false;
    private boolean submitted;
    private int position = -1;

    public TextEntry() { }

    public void setText(String val) {
        // val must not be null, since its length is read below. A change only in letter case, such
        // as "abc" to "ABC", replaces the text without setting modified.
        if (!text.equalsIgnoreCase(val)) {
            this.modified = true;
            this.submitted = false;
        }
        if (val.length() > 0) {
            hasText = true;
        }
        text = val;
    }

    public String getText() {
        return this.text;
    }

    public boolean hasText() {
        return this.hasText;
    }

    /**
     * Clears the text and hasText, marks the entry modified and leaves it done.
     */
    public void reset() {
        this.hasText = false;
        this.modified = true;
        this.text = "";
        this.markDone();
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        return this.getType() + ";" + text;
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public boolean isDone() {
        return submitted;
    }

    @Override
    public DiaryEntry copy() {
        // The copy starts from "", so copying non-empty text marks the copy modified, while empty
        // text copies unmodified.
        TextEntry copy = new TextEntry();
        copy.setText(this.text);
        copy.setPosition(position);
        return copy;
    }

    @Override
    public boolean isChanged() {
        return this.modified;
    }

    @Override
    public void clearChanged() {
        this.modified = false;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void markDone() {
        this.submitted = true;
    }
}
