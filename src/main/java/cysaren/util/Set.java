package cysaren.util;

import java.util.Enumeration;

/**
 * A set of objects, compared by equals.
 */
public abstract class Set {
    public abstract boolean isEmpty();

    public abstract int size();

    public abstract boolean contains(Object x);

    /**
     * Adding an element already in the set changes nothing.
     */
    public abstract void add(Object x);

    /**
     * Removing an element not in the set changes nothing.
     */
    public abstract void remove(Object x);

    public abstract Enumeration elements();

    /**
     * Copies the elements into the array, in the order elements() gives them.
     */
    public abstract void copyInto(Object[] array);
}
