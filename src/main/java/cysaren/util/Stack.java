/*
 * A growable array of objects with stack operations (push, peek, pop) plus vector-style indexed
 * access, search, insertion and removal. count is the number of slots in use. pop, setSize,
 * removeElementAt and removeAllElements null the slots they release, so the array keeps no dropped
 * references. Growth always goes through ensureCapacity, which at least doubles the array.
 */
package cysaren.util;

final public class Stack implements java.lang.Cloneable {
    public Stack() {
	objects = new Object[DEFAULT_INITIAL_SIZE];
    }

    public static final int DEFAULT_INITIAL_SIZE = 6;

    public Stack(int initialSize) {
	objects = new Object[initialSize];
    }

    private int count = 0;
    private Object[] objects;

    public int size() {
	return count;
    }

    public boolean empty() {
	return (count == 0);
    }

    public void push(Object obj) {
	int index = count;
	if (index >= objects.length) {
	    ensureCapacity(index + 1);
	}
	objects[index] = obj;
	count = index + 1;
    }

    /**
     * Requires a non-empty stack; it returns the top without removing it.
     */
    public Object peek() {
	return objects[count-1];
    }

    public Object pop() {
	// The pre-decrement makes topOfStack the last used slot, and the slot is nulled so the popped
	// object is not retained; the stack must not be empty.
	int topOfStack = --count;
	Object ret = objects[topOfStack];
	objects[topOfStack] = null;
	return ret;
    }

    /**
     * Only the upper bound is checked here; a negative index is rejected by the array access
     * itself.
     */
    public Object get(int index) {
	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	return objects[index];
    }

    public void set(int index, Object obj) {
	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	objects[index] = obj;
    }

    /**
     * Appends at index count exactly as push does.
     */
    public void add(Object obj) {
	int index = count;
	if (index >= objects.length) {
	    ensureCapacity(index + 1);
	}
	objects[index] = obj;
	count = index + 1;
    }

    public void copyInto(Object[] array) {
	System.arraycopy(objects, 0, array, 0, count);
    }

    public void trimToSize() {
	if (count < objects.length) {
	    Object[] newObjects = new Object[count];
	    copyInto(newObjects);
	    objects = newObjects;
	}
    }

    /**
     * Grows to twice the old capacity, or to minCapacity if that is larger: capacity 6 asked for 7
     * becomes 12, asked for 20 becomes 20, and a Stack(0) grows to exactly 1 because doubling 0
     * falls short. Only the count used slots are copied.
     */
    public void ensureCapacity(int minCapacity) {
	int oldCapacity = objects.length;
	if (minCapacity > oldCapacity) {
	    int newCapacity = 2 * oldCapacity;
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    Object[] newObjects = new Object[newCapacity];
	    copyInto(newObjects);
	    objects = newObjects;
	}
    }

    /**
     * Shrinking nulls the dropped slots; growing only ensures capacity and raises count over slots
     * beyond the old count.
     */
    public void setSize(int newSize) {
	if (newSize <= count) {
	    for (int i=newSize; i < count; i++) {
		objects[i] = null;
	    }
	} else {
	    ensureCapacity(newSize);
	}
	count = newSize;
    }

    /**
     * Compares with elem.equals from index up to count-1, so a null elem throws
     * NullPointerException once any slot is examined.
     */
    public int indexOf(Object elem, int index) {
	for (int i = index; i < count; i++) {
	    if (elem.equals(objects[i])) {
		return i;
	    }
	}
	return -1;
    }

    public int indexOf(Object elem) {
	return indexOf(elem, 0);
    }

    /**
     * Scans from index down to 0; the one-argument form starts at count-1, so an empty stack
     * returns -1 immediately.
     */
    public int lastIndexOf(Object elem, int index) {
	for (int i = index; i >= 0; i--) {
	    if (elem.equals(objects[i])) {
		return i;
	    }
	}
	return -1;
    }

    public int lastIndexOf(Object elem) {
	return lastIndexOf(elem, count - 1);
    }

    public boolean contains(Object elem) {
	return indexOf(elem, 0) >= 0;
    }

    /**
     * index equal to count appends; with count 3 and index 1, elements 1 and 2 move to slots 2 and
     * 3 before obj is stored at 1.
     */
    public void insertElementAt(Object obj, int index) {
	// index in [0,count]
	if (index >= count + 1) {
	    throw new ArrayIndexOutOfBoundsException(" > " + count);
	}
	ensureCapacity(count + 1);
	// shift the count - index elements from index one place up
	System.arraycopy(objects, index, objects, index + 1, count - index);
	objects[index] = obj;
	count++;
    }

    public void removeElementAt(int index) {
	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	if (index < 0) {
	    throw new ArrayIndexOutOfBoundsException(index);
	}

	// shift the count - index - 1 elements after index one place down
	int j = count - index - 1;
	// j is the number of elements after index, so removing the last element (j is 0) needs no
	// copy.
	if (j > 0) {
	    System.arraycopy(objects, index + 1, objects, index, j);
	}
	count--;
	objects[count] = null; // Let gc work
    }

    public boolean removeElement(Object obj) {
	int i = indexOf(obj, 0);
	if (i < 0) {
	    return false;
	} else {
	    removeElementAt(i);
	    return true;
	}
    }

    public void removeAllElements() {
	for (int i = 0; i < count; i++) {
	    objects[i] = null; // Let gc do its work
	}
	count = 0;
    }

    /**
     * The clone gets its own array sized to count, so later pushes or pops on either stack leave
     * the other unchanged, though both share the element references.
     */
    public Object clone() {
	try {
	    Stack v = (Stack) super.clone();
	    v.objects = new Object[count];
	    System.arraycopy(objects, 0, v.objects, 0, count);
	    return v;
	} catch (CloneNotSupportedException e) {
	    // this shouldn't happen, since we are Cloneable
	    throw new InternalError();
	}
    }

    public String toString() {
	StringBuffer out = new StringBuffer();
	out.append("[");
	for (int i = 0; i < count; i++) {
	    if (i > 0) {
		out.append(", ");
	    }
	    out.append(objects[i]);
	}
	out.append("]");
	return (out.toString());
    }
}
