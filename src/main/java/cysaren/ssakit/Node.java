package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.util.EmptyEnumeration;
import cysaren.util.Set;
import cysaren.util.SingleEnumeration;
import cysaren.util.Vector;

/**
 * A node's predecessor list and dominator-tree children share one compact form: null when empty,
 * the Node itself when there is exactly one, and a Vector once a second entry is added.
 */
public abstract class Node extends CompilerObject implements HasSuccessors
{
	public Node(Flowgraph flowgraph)
	{
		this.flowgraph = flowgraph;
	}

    /**
     * The flowgraph in which this node resides.
     */
    public final Flowgraph getFlowgraph() { return flowgraph; }
	private Flowgraph flowgraph;

    /**
     * The linearization in which this node resides.
     */
    public final Linearization getLinearization()
        { return flowgraph.getLinearization(); }

    /**
     * The node's successor in the linearized flowgraph. 
     */
    public final Node getLinearizationNext()
        { return getLinearization().getNext(this); }

    ///////////////////////////////////////////////////////////////////////////
    // graph structure

	/**
	 * The node's index in the flowgraph's node array.  It is UNINITIALIZED
	 * until it is set, and DELETED once the node has been deleted.
	 */
	private int index = UNINITIALIZED;
    static final int UNINITIALIZED = -1;
    private static final int DELETED = -2;
	final int getIndex()  { return index; }

    /**
     * Has this node been deleted from the flowgraph?
     */
    public final boolean wasDeleted() { return index == DELETED; }

    /**
     * Returns true if the node is reachable from the ENTRY node.
     */
    final boolean isReachable() { return index >= 0; }
    
	/**
     * Set the node's number in the pre-order linearization.
     */
	final void setIndex(int index)  { this.index = index; }

    /**
     * Set the maximum index (plus one) of a node in the dominator subtree
     * rooted at this node.
     */
    final void setChildIndexBounds(int index) {
        childIndexBounds = index;
        }

    public Op getFirstOp() { return null; }

    /**
     * Returns the number of operations in the node.
     */
    public abstract int countOps();

    abstract void collectAssignableVariables(Set variables);

    public abstract Label getLabel(Emitter emitter) throws CodeGenerationException;

    public void emit(Emitter emitter, Node prev) throws CompilationException
    {
        if (requiresLabel(prev)) {
            Label label = getLabel(emitter);
            if (label != null)
                emitter.label(label);
            }
        // A node that dominates one of its own predecessors is the target of a back edge.
        if (isLoopEntry())
            emitter.markLoopEntry();
    }

    /**
     * A label is not needed when control arrives only from the previously
     * emitted node, by falling through or by a goto or if-then-else branch.
     */
    private boolean requiresLabel(Node prev)
    {
        // A label can be omitted only when the sole predecessor is the node emitted just before
        // this one. Any predecessor other than EntryNode is treated as a Block here.
        if (getPredCount() == 1  &&  getPred(0) == prev) {
            if (prev instanceof EntryNode)
                return false;
            BranchOp branch = ((Block)prev).getBranch();
            if (branch instanceof Goto  ||  branch instanceof IfThenElse)
                return false;
            }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // dominator tree

    void computeInitialTypes(Vector deferred) throws CompilationException {}

    /**
     * Returns the node that is the immediate dominator of this node,
     * or null if this is the ENTRY node.
     */
    public Node getImmediateDominator()
        { return dominator; }

    /**
     * Sets the node that is the immediate dominator of this node.
     */
    void setImmediateDominator(Node dominator)
    {
        // The immediate dominator is set only once, during tree construction. Later moves go
        // through changeImmediateDominator, which also detaches this node from the old parent's
        // child list.
        assert_(
            this.dominator == null);
        this.dominator = dominator;
        if (dominator != null)
            dominator.addChild(this);
    }

    /**
     * Replace an incoming edge from <code>oldPred<code>
     * with one from <code>newPred<code>.
     * Rearrange the dominator tree accordingly.
     */
    void rearrangeDominators(Node oldPred, Node newPred)
    {
        // The update is propagated only through successors whose immediate dominator was the
        // removed predecessor. Nodes dominated by anything else are unaffected.
        if (getImmediateDominator() == oldPred) {
            changeImmediateDominator(newPred);
            for (int i = 0, n = getSuccCount(); i < n; i++)
                getSucc(i).rearrangeDominators(oldPred, newPred);
            }
    }
        
    /**
     * Change the node that is the immediate dominator of this node.
     * Does not change the dominator tree children of this node.
     */
    private void changeImmediateDominator(Node dom)
    {
        if (dominator != dom) {
            // This assumes the node already has a dominator. The child list of the old parent must
            // be updated before the new parent adopts the node.
            dominator.removeChild(this);
            dominator = dom;
            dom.addChild(this);
            }
    }

    /**
     * Returns true iff this node dominates another (or is the other).
     * Assumes this node has been added to the pre-order linearization.
     */
    public final boolean dominates(Node node)
    {
        // Nodes are numbered in pre-order over the dominator tree, and childIndexBounds is one
        // past the last index in this node's subtree, so dominance is an interval test. For
        // example, a node at index 4 whose subtree holds 3 nodes has bounds 7 and dominates the
        // nodes numbered 4, 5 and 6. A deleted (-2) or unnumbered (-1) node never falls inside the
        // interval of a numbered node.
        int nodeIndex = node.index;
        return index <= nodeIndex  &&  nodeIndex < childIndexBounds;
    }

    /**
     * Returns true iff this node dominates another (or is the other).
     * Assumes this node has been added to the pre-order linearization.
     */
    public final boolean dominates(Op op)
    {
        return dominates(op.getNode());
    }

    /**
     ** Returns true iff this node strictly dominates another.
     ** Assumes this node has been added to the pre-order linearization.
     **/
    public final boolean strictlyDominates(Node node)
    {
        // This is the same interval test, but the lower bound is exclusive, so a node never
        // strictly dominates itself.
        int nodeIndex = node.index;
        return index < nodeIndex  &&  nodeIndex < childIndexBounds;
    }

	/**
     * Returns true iff this node is the immediate dominator of the given child.
     */
    public boolean immediatelyDominates(Node node)
    {
	    return this == node.dominator;
    }

    public boolean dominatesAllChildren(Node node)
    {
        for (int i = 0, n = node.getChildCount(); i < n; i++)
            if (!dominates(node.getChild(i)))
                return false;
        return true;
    }

    public final boolean isLoopEntry()
    {
        // An incoming edge from a node this node dominates is a back edge, which makes this node a
        // loop header.
        for (int i = 0, n = getPredCount(); i < n; i++)
            if (dominates(getPred(i)))
                return true;
        return false;
    }
    
    public boolean precedes(Node succ)
    {
        // Both single-edge shortcuts answer exactly without having to scan every successor.
        if (succ.getPredCount() == 1)
            return succ.getPred(0) == this;
        if (getSuccCount() == 1)
            return getSucc(0) == succ;
        for (int i = 0, n = getSuccCount(); i < n; i++)
            if (getSucc(i) == succ)
                return true;
        return false;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // the dominator tree

    /**
     * Returns a list of this node's successor in the dominator tree.
     */
    public final Enumeration enumerateChildren()
    {
        if (children == null)
            return EmptyEnumeration.ENUMERATION;
        if (children instanceof Vector)
            return ((Vector)children).elements();
        return new SingleEnumeration(children);
    }

    /**
     * Count nodes this node's successors in the dominator tree.
     */
    public final int getChildCount()
    {
        if (children == null)
            return 0;
        if (children instanceof Vector)
            return ((Vector)children).size();
        return 1;
    }

    /**
     * Return the indicated successor in the dominator tree.
     */
    public final Node getChild(int n)
    {
        // Asking for a child of a childless node throws InvalidFlowgraph, so callers should bound
        // n by getChildCount.
        if (children == null) {
            throw new InvalidFlowgraph(
                "no children for " + this);
            }
        if (children instanceof Vector)
            return (Node)((Vector)children).get(n);
        return (Node)children;
    }

    private Object children = null;
    private int childIndexBounds;
    private Node dominator;

    /**
     * The return value is the new entry's position in the compact list.
     */
    private int addChild(Node node)
    {
        if (children == null) {
            children = node;
            return 0;
            }
        if (children instanceof Vector) {
            Vector vector = (Vector)children;
            vector.add(node);
            return vector.size() - 1;
            }
        Vector vector = new Vector(2);
        vector.add(children);
        vector.add(node);
        children = vector;
        return 1;
    }

    private void removeChild(Node node)
    {
        if (children == null) {
            throw new InvalidFlowgraph(
                "" + this + ".removeChild(" + node + "): childless node");
            }
        if (children instanceof Vector) {
            // An emptied Vector is kept as it is, and getChildCount still reports its size
            // correctly.
            if (!((Vector)children).removeElement(node))
                throw new InvalidFlowgraph(
                    "" + this + ".removeChild(" + node + "): not in vector");
            }
        else {
            if (children != node) {
                throw new InvalidFlowgraph(
                    "" + this + ".removeChild(" + node + "): child = "
                         + children);
                }
            children = null;
            }
    }

    /**
     * Returns true iff execution will fall trough from one node to the next.
     */
    public abstract boolean isMergable();
    
    /**
     * Removes the node from the graph.
     */
    public void delete()
    {
        if (wasDeleted()) return;
        // The node is marked DELETED so that it fails every dominates interval test from now on.
        flowgraph.delete(this);
        index = DELETED;
        
        // Children are re-parented to this node's own dominator so the dominator tree stays
        // connected. Their pre-order indices are not renumbered here.
        dominator.removeChild(this);

        for (int i = 0, n = getChildCount(); i < n; i++) {
            Node child = getChild(i);
            dominator.addChild(child);
            child.dominator = dominator;
            }
    }

	/**
	 * Pretty-print this node and then its children in the dominator tree.
	 */
	void printDominatorTree(int indentation)
	{
		int i = 0;
		while (i++ < indentation) System.out.print("  ");
		System.out.println(this);
		for (i = 0; i < getChildCount(); i++)
			getChild(i).printDominatorTree(indentation + 1);
	}

    //////////////////////////////////////////////////////////////////////////
    // control flow

    /**
     * Enumerates this node's predecessors.
     */
    public final Enumeration enumeratePreds()
    {
        if (preds == null)
            return EmptyEnumeration.ENUMERATION;
        if (preds instanceof Vector)
            return ((Vector)preds).elements();
        return new SingleEnumeration(preds);
    }

    /**
     * Counts this node's predecessors.
     */
    public final int getPredCount()
    {
        if (preds == null)
            return 0;
        if (preds instanceof Vector)
            return ((Vector)preds).size();
        return 1;
    }

    /**
     * Return the n-th predecessor.
     */
    public final Node getPred(int n)
    {
        if (preds == null) {
            throw new InvalidFlowgraph(
                "no predecessors for " + this);
            }
        if (preds instanceof Vector)
            return (Node)((Vector)preds).get(n);
        return (Node)preds;
    }

    /**
     ** The predecessors of this node.
     ** The type of the preds field is:
     ** <ul>
     ** <li>null for a node without predecessors,
     ** <li>a Node for a node with a single predecessor,
     ** <li>or a Vector for a node with multiple predecessors.
     ** </ul>
     */
    private Object preds = null;

    /**
     * The return value is the index the new predecessor occupies. Callers store it in
     * succPredIndex.
     */
    protected int addPred(Node node)
    {
        if (preds == null) {
            preds = node;
            return 0;
            }
        if (preds instanceof Vector) {
            Vector vector = (Vector)preds;
            vector.add(node);
            return vector.size() - 1;
            }
        Vector vector = new Vector(2);
        vector.add(preds);
        vector.add(node);
        preds = vector;
        return 1;
    }

    public void removePred(int predIndex)
    {
        if (wasDeleted()) return;
        int count = getPredCount();
        if (count == 0) {
            throw new InvalidFlowgraph(
                "" + this + ": no predecessors");
            }
        // Losing the only predecessor makes this node unreachable. Its outgoing edges are cut,
        // which cascades into the successors, and then the node is deleted. The loop stops early
        // if a cycle has already deleted this node through the recursion.
        if (count == 1) {
            assert_(predIndex == 0);
            for (int i = 0, n = getSuccCount();
                i < n  &&  !wasDeleted();
                i++)
                {                
                Node succ = getSucc(i);
                if (succ != null) {
                    // The ExitNode stays in the successor slot and only loses its predecessor
                    // link.
                    if (!(succ instanceof ExitNode))
                        setSucc(i, null);
                    succ.removePred(succPredIndex[i]);
                    }
                }
            preds = null;
            delete();
            return;
            }

        assert_(predIndex < count);
        // Removing a slot from the Vector shifts every later predecessor down by one. Each of
        // those predecessors' back-references must be decremented to match. getSuccIndex returns
        // the first matching edge, so this relies on each later predecessor reaching this node
        // through that edge.
        for (int i = predIndex + 1; i < count; i++) {
            Node pred = getPred(i);
            int predSuccIndex = pred.getSuccIndex(this);
            assert_(pred.succPredIndex[predSuccIndex] == i);
            pred.succPredIndex[predSuccIndex] = i - 1;
            }
        if (preds instanceof Vector) {
            Vector vector = (Vector)preds;
            vector.removeElementAt(predIndex);
            }
        else {
            assert_(count == 1);
            preds = null;
            }
    }

    /**
     * Look up the index of a node that is a successor of this node.
     *
     * @param succ  This node <i>must</i> appear as a successor of this node.
     * @throws     Error if <i>succ</i> does not appear as
     *                   a successor of this node.
     */
    int getSuccIndex(Node succ)
    {
        for (int i = 0, n = getSuccCount(); i < n; i++) {
        	if (getSucc(i) == succ) 
                return i;
            }
        throw new Error(
            "can't find successor " + succ);
    }

    /**
     * An array containing, for each successor s of this node: the index of
     * this node in s's predecessor list.  Let succ = getSucc(i),
     * pred = succ.getPred(succPredIndex[i]).  Then pred must be this.
     */
    protected int succPredIndex[] = null;
    
    /* The control-flow graph is expected to be cyclic, so these functions must
     * use recursion to detect cycles and avoid infinite loops.
     */
    static void initializePredecessors(Node node)
    {
        // succPredIndex is allocated before any successor is visited, so a non-null array marks a
        // node as already seen, and cycles stop here. Successor 0 is followed by iteration and the
        // others by recursion, which keeps the recursion depth down along long straight-line
        // chains. addPred is still called for an already-seen successor, so every edge gets its
        // predecessor link.
        for (; node.succPredIndex == null; node = node.getSucc(0)) {
        int count = node.getSuccCount();
        node.succPredIndex = new int[count];
        if (count == 0)
            break;  // terminate the recursion
        // Each edge records the slot that addPred gave it, so that
        // getSucc(i).getPred(succPredIndex[i]) == this.
        for (int i = 1; i < count; i++) {
            Node succ = node.getSucc(i);
            node.succPredIndex[i] = succ.addPred(node);
            initializePredecessors(succ);
            }
        Node succ = node.getSucc(0);
        node.succPredIndex[0] = succ.addPred(node);
        }
    }

    protected void setPred(int n, Node node)
    {
        if (wasDeleted()) return;
        assert_(n < getPredCount());
        if (preds instanceof Vector) {
            Vector vector = (Vector)preds;
            vector.set(n, node);
            }
        else {
            assert_(n == 0);
            preds = node;
            }
    }

    /**
     * Enumerates this node's successors.
     */
    public Enumeration enumerateSuccs()
        {  return new SuccEnumeration(this); }

    //////////////////////////////////////////////////////////////////////////
    // debugging support

	public void printTo(PrintWriter stream)
	{
        Flowgraph flowgraph = getFlowgraph();
		stream.print(this);
        // An asterisk marks a Block whose execution does not fall through to the next node.
        if (!isMergable()  &&  this instanceof Block)
            stream.print("*");
		stream.print(":");
		boolean inComment = false;
		// A negative weight is meaningless and is not printed.
		if (flowgraph.printWeights  &&  weight >= 0) {
			inComment = printLeader(stream, inComment);
			stream.print("weight: " + weight);
			}
		if (flowgraph.printDominators  &&  dominator != null) {
			inComment = printLeader(stream, inComment);
			stream.print("dominator: " + dominator);
			}
        if (flowgraph.printPredecessors  &&  getPredCount() > 0) {
            inComment = printLeader(stream, inComment);
            stream.print("predecessors: ");
            printEnumeration(stream, enumeratePreds());
			}
		if (flowgraph.printChildren  &&  getChildCount() > 0) {
			inComment = printLeader(stream, inComment);
			stream.print("dominates: ");
			for (int i = 0; i < getChildCount(); i++) {
				if (i > 0) stream.print(", ");
				stream.print(getChild(i));
				}
			}
		stream.println();
	}

	private static boolean printLeader(PrintWriter stream,
		boolean inComment)
	{
		// The first annotation on a line opens a trailing comment, and any later annotations are
		// separated by semicolons.
		if (inComment)
			stream.print("; ");
		else
			stream.print("\t// ");
		return true;
	}

    public abstract void delete(Op op);

    public void printDominanceFrontier(PrintWriter stream,
        Flowgraph fg)
    {
        boolean first = true;
        for (Enumeration e = fg.enumerateNodes(); e.hasMoreElements();) {
            Node y = (Node)e.nextElement();
            // A node y is in this node's dominance frontier when this node dominates some
            // predecessor of y but does not strictly dominate y itself.
            if (strictlyDominates(y)) continue;
            Enumeration e2 = y.enumeratePreds();
            while (e2.hasMoreElements()) {
                Node pred = (Node)e2.nextElement();
                if (dominates(pred)) {
                    if (first) first = false;  else stream.print(", ");
                    stream.print(y);
                    break;
                    }
                }
            }
    }

    public String toString()
        { return getName(); }

    //////////////////////////////////////////////////////////////////////////
    // SSA construction

    /**
     * A recursive method which visits all descendants of this node in the
     * dominator tree and constructs the dominator frontier from the flowgraph's
     * join edges (not from the dominance frontier sets themselves.)
     */
    void dominanceFrontierStep(int rootLevel, DominanceFrontierState state)
    {
        // Mark and visit this node.
        state.visit(index);

        // Consider all descendants in the dominator tree, but not this
        // node itself.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            Node child = getChild(i);

            // Recur over all unvisited children (using pre-order traversal).
            // Ignore visited children, as their dominator frontiers have
            // already been computed.
            if (!state.wasVisited(child))
                child.dominanceFrontierStep(rootLevel, state);
            }

        // Add join-edge successors to this root's dominator frontier.
        for (int i = 0, n = getSuccCount(); i < n; i++)
            {
            Node succ = getSucc(i);
            // A successor enters the frontier only through a join edge, only if its level is no
            // deeper than the root being processed, and only once.
            if (isJoinEdgeToSuccessor(succ)  &&  
                state.getLevel(succ) <= rootLevel  &&
                !state.frontierContains(succ))
                {
                state.addToFrontier(succ);
                state.maybeInsertNodeInBank(succ);
                }
            }
    }
    
    /**
     ** Tests for an edge connecting unrelated nodes in the dominator tree.
     **/
    final boolean isJoinEdgeToSuccessor(Node succ)
    {
        // An edge is a join edge when its source is not the target's immediate dominator.
        return !immediatelyDominates(succ);
    }

    /**
     * Insert PHI functions that assign a new instance of the given variable
     * in this node, and compress.  The tricky thing here is that only the
     * first PHI function in a node bank is considered to be "real": it may
     * be preceded but not followed by "ghost" PHI functions that were
     * inserted earlier but then eliminated.
     */
    abstract void insertPhi(AssignableVariable variable);

    /**
     * Rename all of variables using the new SSA names.
     */
    void renameVariables() throws VerificationException
    {
        // Set the operand for each phi function upon entry to each successor
        // of this node. The source for this successor is this node's CURRENT
        // SSA name; save a pointer to this name in the phi function.
        for (int i = 0, n = getSuccCount(); i < n; i++) {
            // succPredIndex[i] tells the successor which operand slot of its phi functions belongs
            // to this predecessor.
            getSucc(i).setPhiSources(this, succPredIndex[i]);
            }

        // Recur over this node's children.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            Node child = getChild(i);
            child.renameVariables();
            }
        }

    void setPhiSources(Node pred, int whichPred) {}
    
    ///////////////////////////////////////////////////////////////////////////
    // block scheduling

    /** The block's weight. May be negative when meaningless. */
    protected int weight = -1;

    public int getWeight()
        {  return weight; }

    abstract int computeWeight(int intraWeight, int interWeight);

    ///////////////////////////////////////////////////////////////////////////
    // register allocation

    protected abstract void initializeLocations(StorageAllocator allocator);

    public void checkConsistency() throws InconsistentFlowgraph
    {
        // The node must sit at its own index in the flowgraph's node array. A deleted or
        // unnumbered node fails this check.
        if (flowgraph.getNode(index) != this) {
            throw new InconsistentFlowgraph(
                "node " + index + " is not " + this);
            }

        if (getSuccCount() != succPredIndex.length) {
            throw new InconsistentFlowgraph(
                "" + this +
                ".getSuccCount() = " + getSuccCount() + 
                ", succPredIndex.length = " + succPredIndex.length);
            }

        for (int i = 0; i < getSuccCount(); i++) {
            Node succ = getSucc(i);
            if (succ == null) {
                throw new InconsistentFlowgraph(this,
                    "null successor " + i);
                }
            if (succ.getPred(succPredIndex[i]) != this) {
                throw new InconsistentFlowgraph(
                    "unmatched predecessor link in successor: "
                    + this + ": "
                    + "succ(" + i + ") = " + getSucc(i) + ", "
                    + "succ(i).pred(" + succPredIndex[i] + ") = "
                    + getSucc(i).getPred(succPredIndex[i]));
                }

           // Critical edges, meaning an edge from a branching node to a merging node, are reported
           // only while the flowgraph state is below 2. Edges into ExitNode are exempt.
           if (getSuccCount() > 1 && succ.getPredCount() > 1
                 &&  flowgraph.getState() < 2 
                 && !(succ instanceof ExitNode))
                 {
                 throw new InconsistentFlowgraph(
                     "critical edge between "
                     + this + " and " + succ);
                 }
            }

        for (int i = 0; i < getPredCount(); i++) {
            Node pred = getPred(i);

            // Duplicate edges between the same pair of nodes are allowed, provided the predecessor
            // and successor link counts agree.
            int predCount = 0;
            for (int j = 0; j < getPredCount(); j++) {
                if (getPred(j) == pred)  predCount++;
                }

            int succCount = 0;
            for (int j = 0; j < pred.getSuccCount(); j++) {
                if (pred.getSucc(j) == this)  succCount++;
                }
                
            if (predCount != succCount) {
                throw new InconsistentFlowgraph(
                    "" + pred + " -> " + this + ": "
                    + predCount + " predecessor links "
                    + succCount + " successor links");
                }
            }

        // Check the dominator tree.
        Node idom = getImmediateDominator();
        // A reachable node must have a reachable immediate dominator.
        if (idom != null  &&  !idom.isReachable())
            {
            throw new InconsistentFlowgraph(
                "immediateDominator(" + this + ") = " + idom
                    + " is not reachable");
            }

        for (int i = 0; i < getSuccCount(); i++) {
            Node succ = getSucc(i);
            // A successor that this node strictly dominates must have this node as its immediate
            // dominator. An edge leaves no room for an intermediate dominator.
            if (strictlyDominates(succ)
                &&  succ.getImmediateDominator() != this)
                {
                throw new InconsistentFlowgraph(
                    "" + this + " dominates successor " + succ
                    + " but the immediate dominator is "
                    + succ.getImmediateDominator());
                }
            }
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (child.wasDeleted()) {
                throw new InconsistentFlowgraph(
                    this, "dominator tree child " + i + " ("
                        + child + ") was deleted");
                }
            if (child.getImmediateDominator() != this) {
                throw new InconsistentFlowgraph(
                    this, "dominator tree child " + i + " ("
                        + child + ") has"
                        + " immediate dominator " + child.getImmediateDominator());
                }
            }
        }

    public void checkDominatorConsistency()
        throws InconsistentFlowgraph
    {
        // Verify that the dominator tree is actually a dominator tree.
        // Any node above a node U in that tree should appear on EVERY path
        // from ENTRY to U. 

        Node idom = getImmediateDominator();
        // The ENTRY node has a null dominator but no predecessors, so reallyDominatedBy returns
        // true without ever touching the null.
        if (!reallyDominatedBy(idom)) {
            throw new InconsistentFlowgraph(
                this, "dominator " + idom + " does not appear"
                    + " on all predecessor paths");
            }

        for (Node node = this; node != null;
             node = node.getImmediateDominator())
            {
            if (!node.dominates(this)) {
                throw new InconsistentFlowgraph(this,
                    "dominator tree parent " + node
                        + " does not dominate");
                }
            }

        // Every node numbered inside this node's pre-order interval must reach this node by
        // walking up immediate dominators. Every node passed on that walk must also lie inside the
        // interval.
        for (int i = getIndex() + 1;
             i < childIndexBounds;
             i++)
            {
            Node child = flowgraph.getNode(i);
            // Empty slots in the node array are skipped.
            if (child == null) continue;
            for (Node node = child; node != this;
                node = node.getImmediateDominator())
                {
                if (node == null) {
                    throw new InconsistentFlowgraph(
                        this, "dominated node " + child
                            + " is not a descendent in the"
                            + " dominator tree");
                    }
                if (!dominates(node)) {
                    throw new InconsistentFlowgraph(
                        this, "dominator path to " + child
                            + " contains non-dominated node " + node);
                    }
                }
            }
        }

    private boolean reallyDominatedBy(Node dom)
    {
        // A node is really dominated by a candidate when the candidate dominates every one of its
        // predecessors. This test depends on the interval numbering being correct.
        if (this == dom) return true;
        for (int i = 0, n = getPredCount(); i < n; i++) {
            Node pred = getPred(i);
            if (!dom.dominates(pred))
                return false;
            }
        return true;
    }
    
	public abstract void setSucc(int i, Node succ);
	public abstract Node getSucc(int i);
	public abstract int getSuccCount();
}
