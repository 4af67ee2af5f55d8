/*
 * Adapts an Iterator to the Enumeration interface, forwarding hasMoreElements to hasNext and
 * nextElement to next on the wrapped iterator.
 */
package app.collect;

import java.util.Enumeration;
import java.util.Iterator;

class IteratorEnumeration<E> implements Enumeration<E> {

	Iterator<E> iterator;

	IteratorEnumeration(Iterator<E> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	@Override
	public E nextElement() {
		return iterator.next();
	}
}
