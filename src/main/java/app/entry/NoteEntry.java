package app.entry;

/**
 * Free-text note with type 4. It serializes as "4;<<UTSTART>>" + text + "<<UTEND>>".
 */
public class NoteEntry implements DiaryEntry {
    private String text;
    private boolean changed;
    private boolean submitted;
    private int position = -1;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // On a new instance the stored text is null, so the first call always marks changed, as
        // does a null text (the copy of a note never given one).
        if (text == null || !text.equals(this.text)) {
            changed = true;
        }
        this.text = text;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String serialize() {
        return this.getType()+";<<UTSTART>>"+text+"<<UTEND>>";
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean isDone() {
        return submitted;
    }

    @Override
    public DiaryEntry copy() {
        // The copy starts changed and not submitted.
        NoteEntry copy = new NoteEntry();
        copy.setText(text);
        copy.setPosition(position);
        return copy;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public void clearChanged() {
        this.changed = false;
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
