/*
 * A growable Object array with a List-like interface: the first count slots are in use and every
 * slot from count to the array's end is kept null. Writes that need room go through
 * ensureCapacity, which grows by the fixed increment when it is positive and doubles otherwise.
 * Removals shift later elements left and null the vacated slot. elementAt, setElementAt and
 * addElement simply forward to get, set and add.
 */
package cysaren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Vector implements Cloneable {
    public static final int DEFAULT_INITIAL_SIZE = 3;
    public static final int DEFAULT_CAPACITY_INCREMENT = 0;

    public Vector()
    {
	this.objects = new Object[DEFAULT_INITIAL_SIZE];
	this.capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    public Vector(int size)
    {
	this.objects = new Object[size];
	this.capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    public Vector(int size, int increment)
    {
	this.objects = new Object[size];
	this.capacityIncrement = increment;
    }

  

    public int size() { return count; }

    public boolean isEmpty() { return count == 0; }

    /**
     * Rejects indices at or beyond count even when the array has room for them.
     */
    public Object get(int n) {
	if (n >= this.count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + this.count);
	}
	return this.objects[n];
    }

    public void set(int n, Object object) {
	if (n >= this.count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + this.count);
	}
	this.objects[n] = object;
    }

    public void add(Object object) {
	int n = this.count;
	if (n >= this.objects.length) ensureCapacity(n + 1);
	this.objects[n] = object;
	this.count = n + 1;
    }

    public void addAll(Object[] array) {
	for (int i = 0; i < array.length; i++) add(array[i]);
    }


    public void addAll(Vector vector) {
	for (int i = 0; i < vector.size(); i++) add(vector.get(i));
    }


    public void copyInto(Object[] array) {
	System.arraycopy(this.objects, 0, array, 0, this.count);
    }


    public void trimToSize() {
	if (this.count < this.objects.length) {
	    Object[] copy = new Object[this.count];
	    copyInto(copy);
	    this.objects = copy;
	}
    }


    /**
     * Example: length 3 with no increment needing 4 grows to 6, and with increment 5 to 8; if that
     * still falls short, or the array was empty (0*2 = 0), minSize is used as is.
     */
    public void ensureCapacity(int minSize) {
	int oldSize = this.objects.length;
	if (minSize > oldSize) {
	    int newSize;
	    if (this.capacityIncrement > 0) {
		newSize = oldSize + this.capacityIncrement;
	    }
	    else newSize = oldSize * 2;
	    if (newSize < minSize) newSize = minSize;
	    Object[] copy = new Object[newSize];
	    // copyInto copies only the first count slots, so the new tail stays null.
	    copyInto(copy);
	    this.objects = copy;
	}
    }


    /**
     * Shrinking nulls the dropped slots so the null tail holds; growing therefore exposes null
     * elements.
     */
    public void setSize(int size) {
	if (size <= this.count){
	    for (int i = size; i < this.count; i++) this.objects[i] = null;
	}
	else ensureCapacity(size);
	this.count = size;
    }


    public Enumeration elements()
    {
	// Captures count and the array now: later additions are not seen, while in-place changes to
	// existing slots are, until a reallocation replaces the array.
	final int count = this.count;
	final Object[] objects = this.objects;
      
	return new Enumeration() {
	    int n = 0;
	  
	    public boolean hasMoreElements() { return n < count; }
	  
	    public Object nextElement() {
		if (n >= count) throw new NoSuchElementException();
		return objects[n++];
	    }
	};
    }


    public int indexOf(Object object, int lo)
    {
	for (int i = lo; i < this.count; i++) {
	    // Compares with object.equals, so the argument must not be null.
	    if (object.equals(this.objects[i])) return i;
	}
	return -1;
    }

    public int indexOf(Object object)
    {
	return indexOf(object, 0);
    }


    public int lastIndexOf(Object object, int hi)
    {
	// Searches backward from hi inclusive; lastIndexOf(object) starts at count-1, which is -1 on
	// an empty vector, so it returns -1 at once.
	for (int i = hi; i >= 0; i--) {
	    if (object.equals(this.objects[i])) return i;
	}
	return -1;
    }

    public int lastIndexOf(Object object)
    {
	return lastIndexOf(object, this.count - 1);
    }

    public boolean contains(Object object)
    {
	return indexOf(object, 0) >= 0;
    }


    public void insertElementAt(Object object, int n)
    {
	// n may equal count, which appends; the tail from n is shifted one slot right before the new
	// element goes in.
	if (n >= this.count + 1) {
	    throw new ArrayIndexOutOfBoundsException(" > " + this.count);
	}
	ensureCapacity(this.count + 1);
	System.arraycopy(this.objects, n, this.objects, n + 1,
			 this.count - n);
	this.objects[n] = object;
	this.count++;
    }


    public void removeElementAt(int n)
    {
	if (n >= this.count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + this.count);
	}
	else if (n < 0) throw new ArrayIndexOutOfBoundsException(n);
	// Example: with count 5, removing n=1 moves the 3 elements at 2..4 down to 1..3, then nulls
	// slot 4.
	int remain = this.count - n - 1;
	if (remain > 0) {
	    System.arraycopy(this.objects, n + 1, this.objects, n, remain);
	}
	this.count--;
	this.objects[this.count] = null;  /* for gc */
    }


    public boolean removeElement(Object object)
    {
	int n = indexOf(object, 0);
	if (n < 0) return false;
	else {
	    removeElementAt(n);
	    return true;
	}
    }


    public void removeAllElements() {
	for (int i = 0; i < this.count; i++) this.objects[i] = null;
	this.count = 0;
    }


    public Object removeLast()
    {
	if (this.count <= 0) throw new ArrayIndexOutOfBoundsException();
	this.count--;
	Object object = this.objects[this.count];
	this.objects[this.count] = null;  /* for gc */
	return object;
    }


    public Object clone()
    {
	try {
	    Vector vector = (Vector) super.clone();
	    // The clone gets its own array sized exactly count, so it shares the elements but not the
	    // storage; its first add will grow that array.
	    vector.objects = new Object[this.count];
	    System.arraycopy(this.objects, 0, vector.objects, 0, this.count);
	    return vector;
	}
	catch (CloneNotSupportedException thisCantHappen) {
	    throw new InternalError();
	}
    }


    public String toString()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append("[");
	for (int i = 0; i < this.count; i++) {
	    if (i > 0) buffer.append(", ");
	    buffer.append(this.objects[i]);
	}
	buffer.append("]");
	return buffer.toString();
    }

 
    private Object[] objects;
    private int count = 0;
    private final int capacityIncrement;


    /*
     * Aliases of get, set and add: */

    public Object elementAt(int n) {
	return get(n);
    }


    public void setElementAt(Object object, int n) {
	set(n, object);
    }


    public void addElement(Object object) {
	add(object);
    }
}
