package unnamed;

/**
 * An Object list that grows by a fixed increment when full.
 */
public final class GrowableList {
    private Object[] items;
    private int count;
    private int increment;

    public GrowableList(int capacity, int increment) {
        this.items = new Object[capacity > 0 ? capacity : increment];
        this.increment = increment;
    }

    public final void add(Object item) {
        if (this.count == this.items.length) {
            Object[] grown = new Object[this.count + this.increment];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
        }
        this.items[this.count++] = item;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final int size() {
        return this.count;
    }
}
