package cysaren.ssakit;

import java.util.Enumeration;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilationException;
import cysaren.compiler.Frame;
import cysaren.compiler.Type;
import cysaren.util.Vector;

/** Base class for phases that allocate storage locations to values. */
public abstract class StorageAllocator extends Phase {
    protected final Frame frame;

    protected StorageAllocator(Flowgraph flowgraph) {
        super(flowgraph);
        frame = flowgraph.getFrame();
    }

    /** Run the allocator on its parent flowgraph. */
    protected final void visitFlowgraph() throws CompilationException {
        // Locations must be initialized first, because pools are created lazily by getPool while
        // nodes initialize, and each pool is closed there before allocation.
        initializeLocations();
        // allocate locations in each storage pool...
        for (int i = 0, n = pools.size(); i < n; ++i) {
            AllocationPool pool = (AllocationPool)pools.get(i);
            // Timer names are per pool, so each pool's allocation time is recorded separately.
            // The name is read once: allocation may change which location names the pool.
            String name = pool.getName() + " pool";
            beginTimer(name);
            try { allocateLocations(pool); }
            finally { endTimer(name); }
        }
    }

    /** Initialize the locations of every node, then close each
     * storage pool and record its size. */
    protected void initializeLocations() {
        beginTimer("initializing locations");
        try {
            // initialize locations for each node...
            for (int i = 0, n = flowgraph.getNodeCount(); i < n; ++i) {
                Node node = flowgraph.getNode(i);
                if (node != null) node.initializeLocations(this);
            }
            // finalize each storage pool...
            for (int i = 0, n = pools.size(); i < n; ++i) {
                AllocationPool pool = (AllocationPool)pools.get(i);
                pool.endInitialization();
                recordCount(pool.getSize(), pool.getName() + " variable");
            }
        }
        finally { endTimer("initializing locations"); }
    }

    protected void allocateLocations(AllocationPool pool) {
        beginTimer("assigning locations");
        try {
            // assign live ranges to locations...
            LiveRange[] locations = pool.sortLocations();
            for (int i = 0; i < locations.length; ++i) {
                LiveRange unallocated = locations[i];
                unallocated.allocate();
            }
        }
        finally { endTimer("assigning locations"); }
    }

    /** Return the frame's allocation proxy for a type. */
    AllocationProxy getProxy(Type type) {
        return frame.getAllocationProxy(type);
    }

    /**
     * Pools are kept in creation order, which is also the order in which visitFlowgraph allocates
     * them.
     */
    private Vector pools = new Vector();

    /** Return the pool whose proxies share resources with the given
     * proxy, creating a new pool if none matches. */
    AllocationPool getPool(AllocationProxy proxy) {
        // The first pool whose representative proxy shares resources wins, so a proxy matching
        // several pools always joins the earliest one.
        for (int i = 0, n = pools.size(); i < n; ++i) {
            AllocationPool pool = (AllocationPool)pools.get(i);
            if (proxy.sharesResources(pool.anyProxy())) return pool;
        }
        // no matching pool exists yet, build one...
        AllocationPool pool = new AllocationPool(frame);
        pools.add(pool);
        return pool;
    }

    public final Enumeration enumeratePools() {
        return pools.elements();
    }

    protected final void beginTimer(String name) {
        flowgraph.beginTimer(name);
    }

    protected final void endTimer(String name) {
        flowgraph.endTimer(name);
    }
}
