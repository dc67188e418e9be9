package unnamed;

import java.util.Set;

/** Told by a list adapter each time the set of checked files changes. */
public interface OnCheckListChangeListener<T> {

    void onCheckListChanged(Set<T> checkedList);
}
