package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

/**
A set of storage locations.
 */
final class LocationSet extends CompilerObject implements Cloneable
{
    /** Current allocation pool we're splicing locations from. */
    private AllocationPool pool;

    /** Bit vector representing the location set. */
    private int[] bits;

    /**
    Constructs a new empty location set for the locations
    belonging to the allocation pool "pool".
     */
    LocationSet(AllocationPool pool)
    {
        this.pool = pool;
	// There is one word per 32 indexes, plus one. Size 31 gives word(31)+1 = 1 word and size 32
	// gives 2. Size 0 still gets one word.
	bits = new int[word(pool.getSize()) + 1];
    }

    /**
    Copy a location set.
     */
    LocationSet copy()
    {
	try {
	    // clone shares pool, but the bit array is cloned separately, so changing the copy leaves
	    // the original alone.
	    LocationSet copy = (LocationSet) clone();
	    copy.bits = bits.clone();
	    return copy;
	} catch (CloneNotSupportedException e) {
	    throw new InternalCompilerError("can't happen: " + e);
	}
    }

    /**
    Return the word number corresponding to location index "bit".
     *
    @param bit   location index
     */
    private int word(int bit)
    {
	return bit >> INT_SHIFT;
    }

    /**
    Return a bit mask corresponding to location index "bit".
     *
    @param bit   location index
     */
    private int mask(int bit)
    {
	// For example, bit 37 lies in word 1 (37 >> 5) under mask 1 << 5.
	return 1 << (bit & INT_MASK);
    }

    /**
    Returns the bit index corresponding to a location.
     *
    @param location location
     */
    private int index(LiveRange location)
    {
        // Sets hold only ranges of their own pool. An index from another pool would address
        // unrelated bits.
        assert_(location.getPool() == pool);
	return location.getIndex();
    }

    /**
    Returns the location corresponding to a bit index, or null if negative.
     *
    @param index location index
     */
    private LiveRange location(int index)
    {
        // A negative index yields null, which ends loops over first and next.
        return index < 0 ? null : pool.get(index);
    }

    /**
    Return true if the set contains a location.
     *
    @param location the specified location
     */
    boolean contains(LiveRange location)
    {
	int bit = index(location);
	return (bits[word(bit)] & mask(bit)) != 0;
    }

    /**
    Add a location to a location set.
     *
    @param location the location
     */
    void add(LiveRange location)
    {
	int bit = index(location);
	bits[word(bit)] |= mask(bit);
    }

    /**
    Remove a location from a location set.
     *
    @param loc    location
     */
    void remove(LiveRange loc)
    {
	int bit = index(loc);
	bits[word(bit)] &= ~mask(bit);
    }

    /**
    Takes the union of two location sets, storing the result in
    *this allocation set.
     *
    @param locs the second operand to the union operation
     */
    void union(LocationSet locs)
    {
	int[] b = bits;
	int[] v = locs.bits;

	// Lengths differ for sets built against pools of different sizes, including one pool before
	// and after it grew.
	if (v.length != b.length)
	    throw new InternalCompilerError("incompatiable lengths");

	for (int i = 0; i < b.length; i++)
	    b[i] |= v[i];
    }

    /**
    Takes the intersection of two location sets, storing the result in
    *this allocation set.
     *
    @param locs the second operand to the intersect operation
     */
    void intersect(LocationSet locs)
    {
	int[] b = bits;
	int[] v = locs.bits;

	if (v.length != b.length)
	    throw new InternalCompilerError("incompatiable lengths");

	for (int i = 0; i < b.length; i++)
	    b[i] &= v[i];
    }

    /**
    Takes the difference of two location sets, storing the result in
    *this allocation set.
     *
    @param locs   The second operand to the subtraction operation.
     */
    void subtract(LocationSet locs)
    {
	int[] b = bits;
	int[] v = locs.bits;

	if (v.length != b.length)
	    throw new InternalCompilerError("incompatiable lengths");

	for (int i = 0; i < b.length; i++)
	    b[i] &= ~v[i];
    }

    /**
    Return the index of the first location in the set, or -1.
     */
    int firstIndex()
    {
        return nextIndex(-1);
    }

    /**
    Return the index of the first location in the set after "index", or -1.
     */
    int nextIndex(int index)
    {
    	// The search starts after index, so -1 starts at bit 0.
    	++index;

	// Scan to first nonzero word.
	int start = word(index);
	// Within a partial word, bits below index are shifted out, unsigned so a set sign bit doesn't
	// smear. Then the count runs up to the lowest set bit.
	if ((index & INT_MASK) != 0) {
	    int word = bits[start] >>> (index & INT_MASK);

	    // Scan to first nonzero bit in the word.
	    if (word != 0) {
		for( ; (word & 1) == 0; word >>>= 1)
		    ++index;
		return index;
	    }

	    // No bit remains in the partial word, so the scan continues with whole words.
	    ++start;
	}

	for (int w = start; w < bits.length; w++) {
	    int word = bits[w];
	    if (word != 0)
	    {
		// Binary search to first nonzero bit in the word.
		int bit = 0;
		// This halving search finds the lowest set bit: when the low scan bits are all zero, they
		// are dropped. For word 0x100, 16 keeps, 8 shifts (bit = 8), and 4, 2 and 1 keep, giving
		// 8.
		for (int scan = BITS_PER_INT >> 1; scan != 0; scan >>= 1)
		    if ((word & ((1 << scan) - 1)) == 0) {
			word >>>= scan;
			bit += scan;
		    }
		assert_((word & 1) == 1);
		// The word's base, w * 32, is added.
		return bit + (w << INT_SHIFT);
	    }
	}

	return -1;
    }

    /**
    Find the first location in the live set, or else return null.
     */
    LiveRange first()
    {
	return location(firstIndex());
    }

    /**
    Return the following location in the location set, or else null.
     *
    @param loc   current location in the location set
     */
    LiveRange next(LiveRange loc)
    {
	return location(nextIndex(index(loc)));
    }

    /**
    Return true if the set is empty.
     */
    boolean isEmpty()
    {
	// Each call scans the words from the start.
	return firstIndex() < 0;
    }

    /**
    Print the location set onto an output stream.
     *
    @param stream the stream to print on
     */
    public void printTo(PrintWriter stream)
    {
	stream.print("{");
	boolean printSep = false;
	for (LiveRange loc = first(); loc != null; loc = next(loc))
	{
	    if (printSep)
		stream.print(",");
	    else
		printSep = true;

	    stream.print(" " + loc);
	}
	stream.print(" }");
    }

    private static final int BITS_PER_INT = 32, INT_SHIFT = 5, INT_MASK = BITS_PER_INT - 1;
}
