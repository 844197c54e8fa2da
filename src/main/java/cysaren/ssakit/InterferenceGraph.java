package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.util.IntVector;
import cysaren.util.TriangularBitSet;
import cysaren.util.Vector;

/**
 * A flowgraph location interference graph.
 */
public final class InterferenceGraph extends CompilerObject
{
    private Flowgraph flowgraph;
    private AllocationPool pool;
    private TriangularBitSet adjacencyMatrix;
    private IntVector[] adjacencyLists;

    public InterferenceGraph(Flowgraph flowgraph, AllocationPool pool)
    {
	// The timer is closed in the finally block, so it stays balanced even when compute throws an
	// InternalCompilerError.
	flowgraph.startTimer("computing interference");
	try {
	    this.flowgraph = flowgraph;
	    this.pool = pool;

	    // Both the matrix and the lists are indexed by pool index and sized from the pool as it is
	    // now.
	    int locCount = pool.getSize();
	    adjacencyMatrix = new TriangularBitSet(locCount);
	    adjacencyLists = new IntVector[locCount];
	    for (int i = 0; i < locCount; i++)
	        adjacencyLists[i] = new IntVector(locCount);

	    compute();
	}
	finally {
	    flowgraph.endTimer("computing interference");
	}
    }

    private void addEdge(LiveRange u, LiveRange v)
    {
        addEdge(pool.getIndex(u), pool.getIndex(v));
    }

    private void addEdge(int m, int n)
    {
        // Self-edges are forbidden, so callers must filter out u == v before calling.
        assert_(m != n);
	// The matrix check keeps each neighbor at most once in each adjacency list.
	if (!adjacencyMatrix.get(m, n)) {
	    adjacencyMatrix.set(m, n);
	    adjacencyLists[m].add(n);
	    adjacencyLists[n].add(m);
        }
    }

    public boolean containsEdge(LiveRange u, LiveRange v)
    {
        return adjacencyMatrix.get(pool.getIndex(u), pool.getIndex(v));
    }

    /**
     * Merges v into u by giving u all of v's neighbors. Precondition: u and v do not interfere;
     * otherwise ui sits in v's list and addEdge(ui, ui) fails the assertion. v's own row and list
     * are left unchanged.
     */
    public void coalesce(LiveRange u, LiveRange v)
    {
        int ui = pool.getIndex(u), vi = pool.getIndex(v);
        pool.coalesce(u, v);
	IntVector va = adjacencyLists[vi];
	int n = va.size();
	for (int i = 0; i < n; i++)
	    addEdge(ui, va.get(i));
    }

    private LocationSet[] kills;
    private LocationSet[] inLive, outLive, newLiveOut;

    /**
     * Works in two phases. A depth-first pass builds in, out and kill sets per node and most
     * edges. A worklist pass then pushes late-found live-out locations backward until no set
     * grows.
     */
    private void compute()
    {
	int nodeCount = flowgraph.getNodeCount();
	kills = new LocationSet[nodeCount];
	inLive = new LocationSet[nodeCount];
	outLive = new LocationSet[nodeCount];
	newLiveOut = new LocationSet[nodeCount];

	flowgraph.startTimer("computing initial liveness");
	try {
	    computeInitialLiveness(flowgraph.getEntryNode());
	}
	finally {
	    flowgraph.endTimer("computing initial liveness");
	}

	// Iterate over the worklist until it's empty.
	flowgraph.startTimer("updating liveness");
	try {
	    while (!worklist.isEmpty())
	    {
	        // The worklist is LIFO: the last queued node is handled first.
	        int n = worklist.size() - 1;
	        Node node = (Node) worklist.get(n);
	        worklist.removeElementAt(n);
		int index = node.getIndex();
		LocationSet out = newLiveOut[index];
		assert_(out != null);
		// The slot is cleared before the update. If the node is its own predecessor, addToLiveOut
		// then queues a fresh set instead of merging into the set being consumed and skipping the
		// requeue.
		newLiveOut[index] = null;
		updateLiveness(node, out);
	    }
	}
	finally {
	    flowgraph.endTimer("updating liveness");
	}

	// Dump the array pointers.
	kills = null;
	inLive = null;
	outLive = null;
	newLiveOut = null;
    }

    private LocationSet makeLocationSet(LocationSet[] sets, Node node)
    {
        int index = node.getIndex();
	// Each node gets each kind of set exactly once; a second request fails the assertion.
	assert_(sets[index] == null);
	LocationSet set = new LocationSet(pool);
	sets[index] = set;
	return set;
    }

    private Vector worklist = new Vector();

    private void addToLiveOut(Node node, LocationSet newOut)
    {
        int index = node.getIndex();
	LocationSet set = newLiveOut[index];
	// A node is on the worklist at most once. While it is queued, further additions merge into its
	// pending set.
	if (set == null) { // add a new node to the worklist
	    // The set is copied because callers pass their own in set, which keeps changing
	    // afterwards.
	    set = newOut.copy();
	    newLiveOut[index] = set;
	    worklist.add(node);
	} else // append to an existing node's queued outset
	    set.union(newOut);
    }

    /**
     * Runs depth-first from node, and a non-null inLive slot marks a node as visited. For a node
     * still on the recursion stack (a loop back edge), the in set returned is incomplete. The
     * predecessor loops at the end make up for this by queueing the finished in set.
     */
    private LocationSet computeInitialLiveness(Node node)
    {
	if (!node.isReachable())
	    throw new InternalCompilerError(node + " is unreachable");
	if (inLive[node.getIndex()] != null)
	    return inLive[node.getIndex()];

	LocationSet in = makeLocationSet(inLive, node);
	LocationSet out = makeLocationSet(outLive, node);

	// Recurse on successors.
	int n = node.getSuccCount();
	for (int i = 0; i < n; i++)
	{
	    Node succ = node.getSucc(i);
	    out.union(computeInitialLiveness(succ));

	    for (Op op = succ.getFirstOp(); op instanceof Phi; op = op.getNext())
	    {
		// A phi in succ reads, at this node's position among succ's predecessors, the value
		// flowing along this edge. So that source is live out of this node.
		Location loc = op.getSource(node.succPredIndex[i]).getLocation();
		if (pool.contains(loc))
		    out.add((LiveRange) loc);
	    }
	}

	// Recurse on the hidden successors of a block.
	if (node instanceof Block)
	{
	    BranchOp branch = ((Block) node).getBranch();
	    // The loop runs backwards so that removeHiddenSucc(i) shifts only entries already visited.
	    for (int i = branch.getHiddenSuccCount() - 1; i >= 0; i--)
	    {
		Node succ = branch.getHiddenSucc(i);
		if (!succ.isReachable())
		{ // Prune unreachable successors.
		    branch.removeHiddenSucc(i);
		    continue;
		}
		out.union(computeInitialLiveness(succ));
		// Hidden edges have no ordinary predecessor link. This record lets the worklist pass carry
		// succ's later in-set growth back here.
		addHiddenPred(succ, node);

		// Add any successor locations used on entry.
		for (Op op = succ.getFirstOp();
			op instanceof ForwardReference && op.getSourceCount() == 1;
			op = op.getNext())
		{
		    Location loc = op.getSource(0).getLocation();
		    if (pool.contains(loc))
		        out.add((LiveRange) loc);
		}
	    }
	}

	// Add live-across locations to the conflict graph,
	// add used but unkilled locations to the inset,
	// add killed locations to the kill set.
	LocationSet kill = makeLocationSet(kills, node);
	// Sources of ForwardReference ops go here instead of into in. They don't flow upward, but
	// results defined earlier in the block still get edges to them.
	LocationSet forward = new LocationSet(pool);

	// Scanning starts from live-out and walks backward. Each result interferes with everything
	// live below it, then stops being live.
	in.union(out);
	if (node instanceof Block)
	{
	    Block block = (Block) node;

	    // Scan ops in reverse order.
	    for (Op op = block.getBranch(); op != null; op = op.getPrev())
	    {
		// Add outputs to conflict graph, move from "in" to "kill".
		int n1 = op.getResultCount();
		for (int i = 0; i < n1; i++)
		{
		    Location loc = op.getResult(i).getLocation();
		    addResult(loc, in, kill, forward);
		}

		// Read inputs, add to "in".
		LocationSet uses = (op instanceof ForwardReference) ? forward : in;
		int n2 = op.getSourceCount();
		for (int i = 0; i < n2; i++)
		{
		    Location loc = op.getSource(i).getLocation();
		    if (pool.contains(loc))
			uses.add((LiveRange) loc);
		}
	    }
	}
	else if (node instanceof EntryNode)
	{
	    // Handle outputs of entry vertex.
	    EntryNode entry = (EntryNode) node;
	    int n1 = entry.getResultCount();
	    for (int i = 0; i < n1; i++)
	    {
		Location loc = entry.getResult(i).getLocation();
		addResult(loc, in, kill, forward);
	    }
	}

	// Propagate the inset to the outsets of any predecessor
	// that has already been visited.
	int n1 = node.getPredCount();
	for (int i = 0; i < n1; i++)
	{
	    Node pred = node.getPred(i);
	    // A predecessor without a kill set is either unvisited, and will read this in set when it
	    // recurses here, or on the stack, and unions it when its call returns.
	    if (kills[pred.getIndex()] != null)
		addToLiveOut(pred, in);
	}

	// Do the same for extra predecessors.
	int n2 = getHiddenPredCount(node);
	for (int i = 0; i < n2; i++)
	{
	    Node pred = getHiddenPred(node, i);
	    if (kills[pred.getIndex()] != null)
		addToLiveOut(pred, in);
	}

	return in;
    }

    private void addResult(Location def, LocationSet in, LocationSet kill, LocationSet forward)
    {
        if (pool.contains(def)) {
            LiveRange proxy = (LiveRange) def;
            kill.add(proxy);
            // The location is removed before the loop, so it never gets an edge to itself.
            in.remove(proxy);

            // Add conflict graph edges for any outputs we see in
            // "in", which are the "old" outputs of later instructions
            //(instructions visited earlier in the reverse traversal).
            for (LiveRange loc = in.first(); loc != null; loc = in.next(loc))
                addEdge(proxy, loc);
            // forward may hold the defined location itself, hence the identity check.
            for (LiveRange loc = forward.first(); loc != null; loc = forward.next(loc))
                if (proxy != loc)
                    addEdge(proxy, loc);
        }
    }

    /**
     * newOut belongs to the dequeued entry and is changed in place.
     */
    private void updateLiveness(Node node, LocationSet newOut)
    {
        int index = node.getIndex();
	LocationSet in = inLive[index];
	LocationSet out = outLive[index];
	LocationSet kill = kills[index];

	if (out == null)
	    throw new InternalCompilerError("updateLiveness(" + node + "):"
		+ " out set is null, in = " + in
		+ ", kill = " + kill);

	// Unlike the general data flow problem, the liveness liveness
	// data flow updating problem is *monotone*.  Thus the
	// liveSet data won't ever become invalid, it can just increase.
	// Furthermore, it is simple to compute just the locations that
	// need adding.
    
	// Subtract out content we already have.
	newOut.subtract(out);
	// If nothing is new, the node stops here. Sets only grow, so this is what ends the worklist.
	if (newOut.isEmpty())
	    return;

	// Every location killed in this node then interferes with each newly live-out one.
	out.union(newOut);

	// Add conflict graph edges for killed intersect out.
	addEdges(kill, newOut);

	// Propagate locations upward that aren't killed at the current location.
	newOut.subtract(kill);
	// Locations defined in this node reach neither its in set nor its predecessors.
	if (newOut.isEmpty())
	    return;

	// Propagate up through the current location to in.
	in.union(newOut);

	// Add to predecessors' outsets.
	int n = node.getPredCount();
	// addToLiveOut copies newOut, so each predecessor gets its own set.
	for (int i = 0; i < n; i++)
	    addToLiveOut(node.getPred(i), newOut);
	int n1 = getHiddenPredCount(node);
	for (int i = 0; i < n1; i++)
	    addToLiveOut(getHiddenPred(node, i), newOut);
    }

    /**
    Adds edges between each location in s and each distinct location in t.
     */
    private void addEdges(LocationSet s, LocationSet t)
    {
	// kill and newOut can share locations, hence the u != v check.
	for (LiveRange u = s.first(); u != null; u = s.next(u))
	     for (LiveRange v = t.first(); v != null; v = t.next(v))
	         if (u != v)
		     addEdge(u, v);
    }

    /**
    The array of additional predecessor vertices to track
    in the control flow graph, since we only keep ordinary
    predecessor links to nodes.
     *
    @see #addHiddenPred
     */
    private Vector[] hiddenPreds = null;

    /**
    Add an additional predecessor vertex to the control flow graph.
     *
    @param  succ  successor vertex
    @param  pred  added predecessor vertex in addition to
                      successor's natural predecessor vertices
     */
    private void addHiddenPred(Node succ, Node pred)
    {
	// The array is allocated on first use and sized by the node count at that time.
	if (hiddenPreds == null)
	    hiddenPreds = new Vector[flowgraph.getNodeCount()];
        int succIndex = succ.getIndex();
	if (hiddenPreds[succIndex] == null)
	    hiddenPreds[succIndex] = new Vector(1);
	hiddenPreds[succIndex].add(pred);
    }

    /**
    Return the number of hidden predecessors.
     *
    @param node a flowgraph vertex
     */
    private int getHiddenPredCount(Node node)
    {
	// Until any hidden predecessor is recorded, every node has zero.
	if (hiddenPreds == null)
	    return 0;
        Vector v = hiddenPreds[node.getIndex()];
	if (v == null)
	    return 0;
	return v.size();
    }

    /**
    Return the specified hidden predecessor.
     *
    @param node   flowgraph vertex
    @param n int  index of the hidden predecessor
     */
    private Node getHiddenPred(Node node, int n)
    {
	// n must be below getHiddenPredCount(node), or the array or its entry is null.
	return (Node) hiddenPreds[node.getIndex()].get(n);
    }

    /**
    Print the interference graph onto an output stream.
     *
    @param stream stream to print on
     */
    public void printTo(PrintWriter stream)
    {
	stream.println(pool.getName() + " interference graph");
	printAdjacencyMatrix(stream);
    }

    /**
    Print the adjacency matrix for the interference graph.
     *
    @param stream stream to print on
     */
    public void printAdjacencyMatrix(PrintWriter stream)
    {
        int size = adjacencyMatrix.getSize();
	for (int i = 0; i < size; i++) {
	    LiveRange iloc = pool.get(i);
	    if (iloc == null) // skip unused slots
	        continue;

	    stream.print("  " + iloc + ": { ");
	    boolean first = true;
	    for (int j = 0; j < size; j++)
	    {
	        LiveRange jloc = pool.get(j);
		if (jloc == null // skip unused slots
		 || i == j       // skip identity edges
		 || !adjacencyMatrix.get(i, j))
		    continue;
		if (first)
		    first = false;
		else
		    stream.print(", ");
		stream.print(pool.get(j));
	    }
	    stream.println(" }");
	}
    }
}
