package cysaren.ssakit;

import cysaren.compiler.Location;

/**
 * A storage allocator that first merges the live ranges of a phi's result and sources where they
 * do not interfere, so that the phi copies between them disappear.
 */
public abstract class CoalescingAllocator extends StorageAllocator {

    /** The pool being allocated. */
    protected AllocationPool pool;

    /** Interference of the pool's live ranges. */
    protected InterferenceGraph interference;

    protected CoalescingAllocator(Flowgraph flowgraph) {
        super(flowgraph);
    }

    protected void allocateLocations(AllocationPool pool) {
        this.pool = pool;
        interference = new InterferenceGraph(flowgraph, pool);
        beginTimer("coalescing");
        try {
            coalesceLocations();
        }
        finally {
            endTimer("coalescing");
        }
        super.allocateLocations(pool);
    }

    /** Every coalescing op (every phi) offers its variables. */
    public void coalesceLocations() {
        for (int i = 0, n = flowgraph.getNodeCount(); i < n; i++) {
            Node node = flowgraph.getNode(i);
            if (node == null)
                continue;
            for (Op op = node.getFirstOp(); op != null; op = op.getNext())
                if (op instanceof CoalescingOp)
                    ((CoalescingOp)op).maybeCoalesceVariables(this);
        }
    }

    /**
     * Merge the live ranges of two variables when both are in this pool, are different, may merge
     * and do not interfere.
     */
    public void maybeCoalesceVariables(SSAVariable v1, SSAVariable v2) {
        Location l1 = v1.getLocation();
        Location l2 = v2.getLocation();
        if (l1 == l2 || !pool.contains(l1) || !pool.contains(l2))
            return;
        LiveRange r1 = (LiveRange)l1;
        LiveRange r2 = (LiveRange)l2;
        if (r1.canMerge(r2) && !interference.containsEdge(r1, r2))
            interference.coalesce(r1, r2);
    }
}
