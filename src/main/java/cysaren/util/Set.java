package cysaren.util;

/**
 * A set of objects, compared by equals.
 */
public abstract class Set {
    /**
     * Adding an element already in the set changes nothing.
     */
    public abstract void add(Object x);
}
