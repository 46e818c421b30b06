package util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** A set of at most {@code capacity} items: adding past it drops the oldest. */
public class SelectionSet<T> extends LinkedHashSet<T> {
    private final int capacity;

    public SelectionSet(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        if (size() > capacity) {
            Iterator<T> oldest = iterator();
            oldest.next();
            oldest.remove();
        }
        return added;
    }
}
