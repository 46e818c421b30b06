package observable;

import java.util.ArrayList;
import java.util.List;

/** A list that takes new contents, keeping the held items that equal new ones and merging them. */
public class ObservableList<T> extends ArrayList<T> {
    public ObservableList(int initialCapacity) {
        super(initialCapacity);
    }

    /** @return whether the list changed */
    public boolean replaceWith(List<? extends T> newItems) {
        boolean changed = newItems.size() != size();
        List<T> merged = new ArrayList<>(newItems.size());
        for (int i = 0; i < newItems.size(); i++) {
            T item = newItems.get(i);
            int index = indexOf(item);
            if (index < 0) {
                merged.add(item);
                changed = true;
                continue;
            }
            T held = get(index);
            if (held instanceof Mergeable && ((Mergeable) held).updateFrom(item)) {
                changed = true;
            }
            changed |= index != i;
            merged.add(held);
        }
        clear();
        addAll(merged);
        return changed;
    }
}
