/*
 * Walks the successors of a HasSuccessors target in index order as an Enumeration. It rereads
 * getSuccCount on every call and throws NoSuchElementException once past the end.
 */
package cysaren.ssakit;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumeration adapter for successors. */
class SuccEnumeration implements Enumeration {
    HasSuccessors target;

    /**
     * Index of the next successor to return.
     */
    int n = 0;

    SuccEnumeration(HasSuccessors target) { this.target = target; }

    public boolean hasMoreElements() { return n < target.getSuccCount(); }

    public Object nextElement() {
        if (n >= target.getSuccCount()) {
            throw new NoSuchElementException("succ " + n + " of " +
                                             target);
        }
        else return target.getSucc(n++);
    }
}
