package app.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ListIterator;

@SuppressWarnings("serial")
public class SortableList<E> extends ArrayList<E> {

	public SortableList() {
		super();
	}

	public SortableList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Returns elements in order.
	 */
	public Enumeration elements() {
		return new IteratorEnumeration<E>(iterator());
	}

	/**
	 * Returns a sorted copy of this list.
	 * 
	 * @param comparator
	 */
	public SortableList<E> sortedCopy(SortComparator<E> comparator) {

		// The clone is shallow, so the copy shares element objects with this list and only their
		// order differs; this list is never reordered.
		try {
			// Make copy of list
			SortableList<E> copy = (SortableList<E>) this.clone();

			// Copy elements to an array
			E[] elements = (E[]) copy.toArray();

			// Sort array in place
			Arrays.sort(elements, comparator);

			// Write the sorted elements back into the copy
			ListIterator<E> it = copy.listIterator();
			// Each next() must precede set(), because ListIterator.set replaces the element last
			// returned and throws if nothing has been returned yet.
			for (int i = 0; i < elements.length; i++) {
				it.next(); // Advance
				it.set((E) elements[i]); // replace
			}
			return copy;

		} catch (Throwable e) {
			// Checked and unchecked throwables pass through unwrapped; the returned
			// RuntimeException is never reached and only lets the call be written as a throw.
			throw rethrow(e); // Rethrow unchanged
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
