package cysaren.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Set kept in a hash table, compared by equals and hashCode. Its elements come in no
 * particular order.
 */
public class HashSet extends Set {
    /**
     * Each element is stored as its own key and value.
     */
    private final Hashtable table = new Hashtable();

    public HashSet() {
    }

    public boolean contains(Object x) {
	return table.containsKey(x);
    }

    public void add(Object x) {
	table.put(x, x);
    }

    public void remove(Object x) {
	table.remove(x);
    }

    public Enumeration elements() {
	return table.keys();
    }
}
