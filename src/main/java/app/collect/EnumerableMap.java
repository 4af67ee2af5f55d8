package app.collect;

import java.util.Enumeration;
import java.util.HashMap;

@SuppressWarnings("serial")
public class EnumerableMap<K, V> extends HashMap<K, V> {

	public EnumerableMap() {
		super();
	}

	public EnumerableMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Returns an enumeration over the values.
	 */
	public Enumeration elements() {
		return new IteratorEnumeration<V>(values().iterator());
	}

	/**
	 * Returns an enumeration over the keys.
	 */
	public Enumeration keys() {
		return new IteratorEnumeration<K>(keySet().iterator());
	}
}
