package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates nothing. It holds no state, so the one instance serves everyone.
 */
public class EmptyEnumeration implements Enumeration {
    public static final EmptyEnumeration ENUMERATION = new EmptyEnumeration();

    private EmptyEnumeration() {
    }

    public boolean hasMoreElements() {
	return false;
    }

    public Object nextElement() {
	throw new NoSuchElementException();
    }
}
