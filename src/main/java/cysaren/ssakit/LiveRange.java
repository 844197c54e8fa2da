package cysaren.ssakit;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.AssertionFailure;
import cysaren.compiler.Location;
import cysaren.util.Vector;

/**
 * A live range: a set of related SSA variables that have
 * non-interfering liveness ranges.
 */
public final class LiveRange extends Location
{
    /**
     * Construct a new unallocated live range service proxy.
     */
    public LiveRange(StorageAllocator allocator, SSAVariable variable)
    {
        variables.add(variable);
	proxy = allocator.getProxy(variable.getType());
	pool = allocator.getPool(proxy);
	// The index is fixed here; LocationSet bits and interference-graph slots address this range by
	// it.
	index = pool.addLocation(this);
    }

    /** The storage being allocated for. */
    public AllocationProxy getProxy()
    {
        return proxy;
    }
    private AllocationProxy proxy;

    /** All variables that this location allocates. */
    private Vector variables = new Vector();

    /** Number of variables allocated. */
    public int getVariableCount()
    {
        return variables.size();
    }

    /**
     * Returns the variable at the specified index.
     */
    public SSAVariable getVariable(int n)
    {
        return (SSAVariable) variables.get(n);
    }

    /** Storage pool we're allocated from. */
    private AllocationPool pool;

    /** Return the allocation pool for our location. */
    public AllocationPool getPool()
    {
        return pool;
    } 
    
    /** Pool bitset indexing. */
    private int index;

    /**
     * Return the index of this live range in its allocation pool.
     */
    public int getIndex()
    {
        return index;
    } 

    /**
     * Merge another live range into this one.
     * We subsume all the members of the live range for efficiency.
     */
    void subsume(LiveRange loc)
    {
        // Afterwards loc's variable list is null. loc must not be subsumed again (second
        // assertion), nor asked for its variables, weight or string form.
        assert_(loc != this);
        assert_(loc.variables != null); // ensure it hasn't already been subsumed
        assert_(canMerge(loc));

        // Append the merged variables to the variables collection.
        int n = loc.getVariableCount();
        for (int i = 0; i < n; i++) {
            SSAVariable var = loc.getVariable(i);
            variables.add(var);
            // Each merged variable now points at this range, which allocate checks later.
            var.setLocation(this);
        }

        // Clear the variables collection of copied variables.
        loc.variables = null;

        // Fixup the weight; an uncomputed weight on either side leaves the sum to be computed.
        weight = (weight < 0 || loc.weight < 0) ? -1 : weight + loc.weight;
    }

    /** The value physically allocated. */
    private Location allocatedLocation = null;

    /** Physically allocate our component variables. */
    public Location allocate()
    {
        // Allocation happens once. Later calls return the same location and leave the variables
        // alone.
        if (allocatedLocation == null) {
            allocatedLocation = proxy.allocateLocal(pool.getFrame());
            // Replace all references to the proxy with the allocated variable.
            int n = getVariableCount();
            for (int i = 0; i < n; i++) {
                SSAVariable var = getVariable(i);
                // Every variable must still point at this range; one moved elsewhere fails here.
                assert_(var.getLocation() == this);
                var.setLocation(allocatedLocation);
            }
        }
        return allocatedLocation;
    }

    /**
     * Indicates if two live range proxies can be merged.
     */
    public boolean canMerge(LiveRange loc)
    {
        return proxy.canMerge(loc.getProxy());
    }

    /** cached copy of weight of this location. */
    private long weight = -1;

    /**
     * Compute the approximate magnitude if the spill
     * required to free up this value for other uses.
     */
    public long getWeight()
    {
        // -1 means not yet computed. The assertion rejects a negative sum, such as one from
        // overflow.
        if (weight < 0) {
            long w = 0L;
            int n = getVariableCount();
            for (int i = 0; i < n; i++)
                w += getVariable(i).computeWeight();
            assert_(w >= 0L);
            weight = w;
        }
        return weight;
    }

    /**
     * Returns a printable representation of this proxy.
     */
    public String toString()
    {
        // Names the range after its first variable, the one given to the constructor.
        return "&" + getVariable(0).getName();
    }

    /** An internal assertion checker. */
    public static void assert_(boolean condition)
    {
        if (!condition)
            throw new AssertionFailure();
    }
}
