/*
 * Holds a text, null at first, and a boolean flag, false at first, each with a getter and setter.
 */
package app.entry;

public class ValueHolder {
    private String text;
    private boolean flag = false;

    public ValueHolder() { }

    public String getText() {
        return text;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
