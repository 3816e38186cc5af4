/*
 * Growable array of objects with a public backing array and count; add appends and enlarges
 * storage when full.
 */
package unnamed;

public final class ObjectList {

    public Object[] items;
    public int size;

    public ObjectList(int initial) {
        if (initial < 0)
            throw new IllegalArgumentException();
        items = new Object[initial];
    }

    public ObjectList() {
        this(10);
    }

    public final void add(Object obj) {
        int len;
        if ((size  + 1) > (len = items.length)) {
            Object[] old;
            old = items;
            // Grows by half plus one: a full list of 10 moves to 16 slots, and an empty
            // zero-length one moves to 1.
            int expanded = len * 3  / 2 + 1;
            items = new Object[(expanded < (size+1) ? (size+1) : expanded)];
            System.arraycopy(old, 0, items, 0, size);
        }
        items[size++] = obj;
    }
}
