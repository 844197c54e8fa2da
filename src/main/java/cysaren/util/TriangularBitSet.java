/*
 * Stores one bit per unordered pair of distinct indices below size, packed into an int array as
 * the strict lower triangle of a size-by-size matrix. get, set and clear accept a pair in either
 * order and map it through index, word and mask. Pairs with equal indices or out of range throw
 * IndexOutOfBoundsException.
 */
package cysaren.util;

import java.io.Serializable;

public final class TriangularBitSet
    implements Cloneable, Serializable
{
    public TriangularBitSet(int size)
    {
	this.size = size;

	// Sizes 0 and 1 have no pairs, so bits stays null and any get, set or clear fails inside index
	// before bits is touched.
	if (size < 2) {
	    if (size < 0) throw new NegativeArraySizeException();
	    return;
	}

	// The last bit belongs to pair (size-1, size-2); for size 4 that is 3*2/2+2 = 5, so six bits
	// fit in one int. A negative result means the int arithmetic overflowed.
	int nbits = index(size - 1, size - 2);
	if (nbits < 0) {
	    throw new Error("long indices needed for TriangularBitSet("
			    + size + ")");
	}

	this.bits = new int[word(nbits) + 1];
    }


    public static void main(String[] args)
    {
	for (int i = 0; ; i++) {
	    System.out.println("TriangularBitSet(" + i + ")");
	    TriangularBitSet tbs = new TriangularBitSet(i);
	    int m = i - 2, n = i - 1;
	    if (m >= 0) {
		tbs.set(m, n);
		if (! tbs.get(n, m)) throw new Error("didn't set");
	    }
	}
    }


    public int getSize()
    {
	return this.size;
    }


    private int index(int row, int col)
    {
	int lo, hi;
	if (row < col) {
	    lo = row;
	    hi = col;
	}
	else if (col < row) {
	    lo = col;
	    hi = row;
	}
	else throw new IndexOutOfBoundsException(row + " = " + col);

	if (lo < 0)
	    throw new IndexOutOfBoundsException(lo + " < 0");

	if (hi >= size)
	    throw new IndexOutOfBoundsException(hi + " >= " + size);

	// Row hi starts after the hi*(hi-1)/2 bits of the rows before it, so pair (1,3) maps to
	// 3*2/2+1 = 4.
	return hi * (hi - 1) / 2 + lo;
    }
  
  
    private int word(int bit) {
	return bit >> INT_SHIFT;
    }

    private int mask(int bit) {
	return 1 << (bit & (BITS_PER_INT-1));
    }


    public boolean get(int row, int col)
    {
	int bit = index(row, col);
	return (bits[word(bit)] & mask(bit)) != 0;
    }


    public void set(int row, int col)
    {
	int bit = index(row, col);
	bits[word(bit)] |= mask(bit);
    }


    public void clear(int row, int col)
    {
	int bit = index(row, col);
	bits[word(bit)] &= ~ mask(bit);
    }


    public boolean equals(Object object)
    {
	if (object == null) return false;
	if (! (object instanceof TriangularBitSet)) return false;
	TriangularBitSet that = (TriangularBitSet) object;
      
	if (this.size != that.size) return false;

	/* sets smaller than 2 have no bit storage */
	if (this.bits == null) return true;
      
	for (int i=0; i < this.bits.length; ++i)
	    if (this.bits[i] != that.bits[i]) return false;

	return true;
    }


    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append("{");
	boolean first = true;
	for (int i = 0; i < size; i++) {
	    for (int j = i + 1; j < size; j++) {
		if (get(i, j)) {
		    if (first)
			first = false;
		    else buf.append(",");
		    buf.append("(");
		    buf.append(i);
		    buf.append(",");
		    buf.append(j);
		    buf.append(")");
		}
	    }
	}
	buf.append("}");
	return buf.toString();
    }


    private int[] bits;
    private int size;

    private static final int BITS_PER_INT = 32;
    private static final int INT_SHIFT = 5;
}
