package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/** Coloring allocator that coalesces live ranges and then assigns
 * colors greedily from an unbounded supply. */
public class UnboundedColoringAllocator extends CoalescingAllocator {
    /**
     * Private; callers go through apply.
     */
    private UnboundedColoringAllocator(Flowgraph flowgraph) {
        super(flowgraph);
    }

    /** Run the allocator on a flowgraph. */
    public static void apply(Flowgraph flowgraph)
        throws CompilationException
    {
        new UnboundedColoringAllocator(flowgraph).run();
    }

    public void coalesceLocations() {
        // coalesce first...
        super.coalesceLocations();
        // finally, assign colors by greedy allocation.
        beginTimer("coloring");
        try {
            LiveRange[] locs = pool.sortLocations();
            LiveRange[] colored = new LiveRange[locs.length];
            int colors = 0;
            // Greedy coloring: each range merges into the first colored range it can merge with
            // and does not interfere with; otherwise it starts a new color. For example, with
            // ranges a, b, c where a and b interfere and c can merge with a, this gives 2 colors.
            next_location:
            for (int i = 0; i < locs.length; ++i) {
                LiveRange loc = locs[i];
                for (int j = 0; j < colors; ++j) {
                    LiveRange old = colored[j];
                    if (loc.canMerge(old) &&
                        !interference.containsEdge(loc, old))
                    {
                        interference.coalesce(old, loc);
                        continue next_location;
                    }
                }
                colored[colors++] = loc;
            }
            // The recorded count is the number of distinct colors after merging.
            recordCount(colors, pool.getName() + " location");
        }
        finally { endTimer("coloring"); }
    }
}
