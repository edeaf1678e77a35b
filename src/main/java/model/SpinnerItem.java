package model;

/**
 * An id with the text a spinner shows for it.
 */
public class SpinnerItem {
    private final int id;
    private final String text;

    public SpinnerItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
