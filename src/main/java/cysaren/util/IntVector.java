package cysaren.util;

/**
 * The IntVector class implements a growable array of ints.
 * Like an array, it contains components that can be accessed using
 * an integer index. However, the size of an IntVector can grow or shrink
 * as needed to accommodate adding and removing items after the IntVector
 * has been created.
 */
public final class IntVector implements java.lang.Cloneable {

    /**
     * Constructs an empty vector with the default size as specified
     * in the Vector class.
     */
    public IntVector() {
	// With the default increment of 0, capacity doubles: 3, then 6, then 12.
	values = new int[DEFAULT_INITIAL_SIZE];
	capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    public static final int DEFAULT_INITIAL_SIZE = 3;     // 默认情况下初始容量就=3，而内置数组直接new int[3]
    public static final int DEFAULT_CAPACITY_INCREMENT = 0;

    /**
     * Constructs an empty vector with the specified initial size.
     * @param initialSize The initial size the vector will assume
     */
    public IntVector(int initialSize) {
	values = new int[initialSize];
	capacityIncrement = DEFAULT_CAPACITY_INCREMENT;
    }

    /**
     * Constructs an empty vector with the specified initial size and
     * capacity increment.
     * @param initialSize The initial size the vector will assume
     * @param capacityIncrement The amount to increase the size of the
     *        vector by when growing
     */
    public IntVector(int initialSize, int capacityIncrement) {
	values = new int[initialSize];
	this.capacityIncrement = capacityIncrement;
    }

    //----------------------------------------------------------------------
    // Element access
    // 元素访问（获取、设置、添加）
    //
    // 初始情况下是count=0
    private int count = 0;
    private int[] values;
    private final int capacityIncrement;

    /**
     * Returns the vector's current size (number of elements in it).
     */
    public int size() {
	return count;
    }

    /**
     * Returns true if this vector is empty, i.e., its size is 0.
     **/
    public boolean isEmpty() {
	return (count == 0);
    }

    /**
     * Returns the element at the specified index of the array.  Throws
     * ArrayIndexOutOfBoundsException if the specified index is greater
     * than or equal to the current size of the vector.
     **/
    public int get(int index) {
    	// A negative index passes this check, but the array access below still throws
    	// ArrayIndexOutOfBoundsException.
    	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	return values[index];
    }

    /**
     * Sets the element at the specified index of the array.  Throws
     * ArrayIndexOutOfBoundsException if the specified index is greater
     * than or equal to the current size of the vector.
     **/
    public void set(int index, int obj) {
	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	values[index] = obj;
    }

    /**
     * Adds the specified element to the end of the Vector, growing the
     * Vector if necessary.
     **/
    public void add(int obj) {
	// count is raised only after the store, so if growing fails, the size stays unchanged.
	int index = count;
	if (index >= values.length) {
	    ensureCapacity(index + 1);
	}
	values[index] = obj;
	count = index + 1;
    }

    /**
     * Copies the components of the specified vector into the specified array.
     **/
    public void copyInto(int[] array) {
	// Only the first count slots are copied. The target must hold at least count ints.
	System.arraycopy(values, 0, array, 0, count);
    }

    /**
     * Trims the capacity of this vector to be the vector's current size.
     * @see cysaren.util.IntVector#ensureCapacity
     * @see cysaren.util.IntVector#size
     */
    public void trimToSize() {
	// After this call, capacity equals size. The next add then reallocates.
	if (count < values.length) {
	    int[] newValues = new int[count];
	    copyInto(newValues);
	    values = newValues;
	}
    }

    /**
     * Ensures that the vector has at least the specified capacity. If the
     * argument is greater than the vector's current capacity, its capacity
     * will be increased.
     * <P>
     * Hint: Keeping the Vector's capacity close to the same as its size can
     * save storage space.
     * @param minCapacity The minimum desired capacity
     */
    public void ensureCapacity(int minCapacity) {
	int oldCapacity = values.length;
	// Growth is by capacityIncrement when it is positive, otherwise by doubling. The result is
	// never below minCapacity, so a zero-capacity vector grows from 0 to 1 instead of staying at
	// 0.
	if (minCapacity > oldCapacity) {
	    int newCapacity;
	    if (capacityIncrement > 0) {
		newCapacity = oldCapacity + capacityIncrement;
	    } else {
		newCapacity = oldCapacity * 2;
	    }
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    int[] newValues = new int[newCapacity];
	    copyInto(newValues);       // 深拷贝，创建个新的int[]，new的时候会初始化都是0
	    values = newValues;
	}
    }

    /**
     * Sets the size (number of elements) of this vector. If the new size is
     * greater than the current size, a new subarray is allocated, and the old
     * values are copied to the new array; else the array is truncated to the
     * new size.
     * @see cysaren.util.Vector#size
     * @param newSize The new size for the vector
     */
    public void setSize(int newSize) {
	// Capacity is only ensured when growing. Shrinking just lowers count and keeps the array.
	if (newSize > count) {
	    ensureCapacity(newSize);
	}
	count = newSize;
    }

    //----------------------------------------------------------------------
    // Searching
    //
    // 搜索：indexOf()、lastIndexOf() 及其重载方法

    /**
     * Searches for the first occurance of the given argument, testing
     * for equality using ==.
     * @param elem The value to look for
     * @param index the index to start searching from
     * @return the index in this vector of the value, else -1
     */
    public int indexOf(int elem, int index) {
	// Only the slots below count are searched, so values left in spare capacity are never found.
	for (int i = index; i < count; i++) {
	    if (elem == values[i]) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Searches for the first occurance of the given argument, testing
     * for equality using ==.
     * @param elem The value to look for
     * @return the index in this vector of the value, else -1
     */
    public int indexOf(int elem) {
	return indexOf(elem, 0);
    }

    /**
     * Searches backwards for the first occurance of the given argument,
     * testing for equality using ==.
     * @param elem The value to look for
     * @param index the index to start searching backwards from
     * @return the index in this vector of the value, else -1
     */
    public int lastIndexOf(int elem, int index) {
	for (int i = index; i >= 0; i--) {
	    if (elem == values[i]) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Searches backwards for the first occurance of the given argument,
     * testing for equality using ==.
     * @param elem The value to look for
     * @return the index in this vector of the value, else -1
     */
    public int lastIndexOf(int elem) {
	// On an empty vector the start index is -1, so the loop does not run and -1 is returned.
	return lastIndexOf(elem, count - 1);
    }

    /**
     * Tests if the specified value is a component in this vector.
     * @param elem the value to search for
     * @return true if the argument is a component of this vector,
     *         and false otherwise
     */
    public boolean contains(int elem) {
	return indexOf(elem, 0) >= 0;
    }

    //----------------------------------------------------------------------
    // Modification
    //
    // 修改：插入、删除

    /**
     * Inserts the specified value at the index supplied.  Any existing
     * index, and all higher indices, are increased.
     * @param obj The value to be inserted
     * @param index The index at which the value is to be inserted
     */
    public void insertElementAt(int obj, int index) {
	// index in [0,count]
	if (index >= count + 1) {
	    throw new ArrayIndexOutOfBoundsException(" > " + count);
	}
	// Growth must happen before the shift, because the shift writes one slot past the current last
	// element.
	ensureCapacity(count + 1);
	// shift the count - index elements from index one place up
	System.arraycopy(values, index, values, index + 1, count - index);
	values[index] = obj;
	count++;
    }

    /**
     * Deletes the component at the specified index. Each component in
     * this vector with an index greater or equal to the specified index
     * is shifted downward to have an index one smaller than the value it
     * had previously. The size of this vector is decreased by 1.
     * <P>
     * @param index the index of the value to remove
     */
    public void removeElementAt(int index) {
	if (index >= count) {
	    throw new ArrayIndexOutOfBoundsException(" >= " + count);
	}
	if (index < 0) {
	    throw new ArrayIndexOutOfBoundsException(index);
	}

	// shift the count - index - 1 elements after index one place down
	int j = count - index - 1;
	// When the last element is removed, j is 0 and nothing needs to move.
	if (j > 0) {
	   System.arraycopy(values, index + 1, values, index, j);
	}
	count--;
    }

    /**
     * Removes the first occurrence of the argument from this vector.
     * If the value is found in this vector, each component in the vector
     * with an index greater or equal to the value's index is shifted
     * downward to have an index one smaller than the value it had
     * previously.
     *
     * @param obj The value to remove
     * @return true if the argument was a component of this vector;
     *         false otherwise.
     */
    public boolean removeElement(int obj) {
	int i = indexOf(obj, 0);
	if (i < 0) {
	    return false;
	} else {
	    removeElementAt(i);
	    return true;
	}
    }

    /**
     * Removes all components from this vector and sets its size
     * to zero.
     */
    public void removeAllElements() {
	// Capacity is kept. Old values stay in the array but fall outside count.
	count = 0;
    }

    /**
     * Removes and returns the last element.
     */
    public int removeLast() {
    	if (count <= 0) {

    	    throw new ArrayIndexOutOfBoundsException();
	    }
	    // The slot is not cleared. Its value stays in spare capacity.
	    --count;
	    return values[count];
	}

    //----------------------------------------------------------------------
    // Cloning
    //
    // 克隆

    /**
     * Returns a clone of this vector. The copy gets its own array
     * holding the current elements.
     * @see Cloneable
     **/
    public Object clone() {
	try {
	    IntVector v = (IntVector) super.clone();
	    // The copy's array is sized to count, not to the old capacity. Its increment comes over
	    // unchanged through super.clone.
	    v.values = new int[count];
	    System.arraycopy(values, 0, v.values, 0, count);
	    return v;
	} catch (CloneNotSupportedException e) {
	    // this shouldn't happen, since we are Cloneable
	    throw new InternalError();
	}
    }

    //----------------------------------------------------------------------
    // Miscellaneous conversions
    //
    // 杂七杂八的转换

    /**
     * Returns a string representation of the array.
     **/
    public String toString() {
		StringBuffer out = new StringBuffer();
		out.append("[");
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				out.append(", ");
			}
			out.append(values[i]);
		}
		out.append("]");
	return (out.toString());
    }

    // 以下几个方法是使用新名称罢了
    public int elementAt(int index)
    {
    	return get(index);
	}

	public void setElementAt(int value, int index)
	{
		set(index, value);
	}

	public void addElement(int value)
	{
		add(value);
	}

}
