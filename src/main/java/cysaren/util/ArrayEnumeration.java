package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array in index order. The array is not copied.
 */
public class ArrayEnumeration implements Enumeration {
    private final Object[] array;
    private int next = 0;

    public ArrayEnumeration(Object[] array) {
	this.array = array;
    }

    public boolean hasMoreElements() {
	return next < array.length;
    }

    public Object nextElement() {
	if (next >= array.length)
	    throw new NoSuchElementException();
	return array[next++];
    }
}
