/*
 * A set that pairs a HashSet for membership tests with a Vector that keeps insertion order for
 * size, enumeration and copying. add ignores elements already present, and remove deletes from
 * both structures.
 */
package cysaren.util;

import java.util.Enumeration;

public final class StableSet extends Set {
    private final HashSet set = new HashSet();
    private final Vector vector = new Vector();

    public boolean isEmpty() {
	return vector.isEmpty();
    }

    public int size() {
	return vector.size();
    }

    public boolean contains(Object x) {
	return set.contains(x);
    }

    public void add(Object x) {
	if (!contains(x)) {
	    set.add(x);
	    vector.add(x);
	}
    }

    public void remove(Object x) {
	if (contains(x)) {
	    set.remove(x);
	    int i = 0;
	    // A linear scan with equals finds the element's position in insertion order; an element in
	    // the hash set but absent here reaches the Error below.
	    for (int n = vector.size(); i<n; i++) {
		Object y = vector.get(i);
		if (y.equals(x)) {
		    vector.removeElementAt(i);
		    return;
		}
	    }
	    // Sanity check
	    throw new Error(x + " was in set, not in vector");
	}
    }

    public Enumeration elements() {
	return vector.elements();
    }

    public void copyInto(Object[] array) {
	vector.copyInto(array);
    }
}
