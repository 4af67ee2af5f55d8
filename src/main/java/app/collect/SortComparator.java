/*
 * A Comparator subtype with no added methods, which SortableList.sortedCopy takes as its ordering.
 */
package app.collect;

import java.util.Comparator;

public interface SortComparator<T> extends Comparator<T> {
}
