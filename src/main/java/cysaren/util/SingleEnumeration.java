/*
 * The first nextElement call returns the element and sets done. After that hasMoreElements is
 * false and any further call throws NoSuchElementException.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates exactly one element, which may be null.
 */
public class SingleEnumeration implements Enumeration {
    private final Object element;
    private boolean done = false;

    public SingleEnumeration(Object element) {
	this.element = element;
    }

    public boolean hasMoreElements() {
	return !done;
    }

    public Object nextElement() {
	if (done)
	    throw new NoSuchElementException();
	done = true;
	return element;
    }
}
