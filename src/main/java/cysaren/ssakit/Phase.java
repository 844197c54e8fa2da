package cysaren.ssakit;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;

/**
 * Base for a pass over one flowgraph. Subclasses override the visit hooks, and callers invoke
 * run().
 */
public abstract class Phase {

	//
	// attributes
	//

	/**
	 * The Flowgraph
	 */
	protected final Flowgraph flowgraph;

	//
	// constructors
	//

	/**
	 * Initialize a Phase for application to <code>flowgraph</code>.
	 *
	 * @param flowgraph the flowgraph
	 */
	protected Phase(Flowgraph flowgraph) {
		this.flowgraph = flowgraph;
	}

	//
	// method: run
	//

	public final void run()
	throws CompilationException {
		// The timer is always ended in finally, even on failure.
		flowgraph.beginTimer(getName());
		try {
			visitFlowgraph();
			// Node indices are recomputed and dominators rechecked only when a visit reported a
			// dominator tree change. The flag is reset so the next run starts clean.
			if (dominatorsChanged) {
				flowgraph.recomputeNodeIndices();
				dominatorsChanged = false;
				flowgraph.checkDominatorConsistency();
			}
			if (checkConsistency()) {
				flowgraph.checkConsistency();
			}
		} catch (CompilationException e) {
			// Each failure is optionally logged with the flowgraph, then rethrown unchanged.
			if (flowgraph.printOnErrors) {
				System.err.println(getName() + ": " + e + " in " + flowgraph);
			}
			throw e;
		} catch (Error e) {
			if (flowgraph.printOnErrors) {
				System.err.println(getName() + ": " + e + " in " + flowgraph);
			}
			throw e;
		} catch (RuntimeException e) {
			if (flowgraph.printOnErrors) {
				System.err.println(getName() + ": " + e + " in " + flowgraph);
			}
			throw e;
		} finally {
			flowgraph.endTimer(getName());
		}
	}

	//
	// visitor methods
	//

	/**
	 * Process the flowgraph.  Use {@link #traverseNodes traverseNodes} and
	 * {@link #traverseNodesBackwards traverseNodesBackwards} to visit all
	 * nodes in the flowgraph.
	 */
	protected void visitFlowgraph()
	throws CompilationException {
		traverseNodes(flowgraph);
	}

	/**
	 * For each non-null node in <tt>flowgraph</tt>, in index order, call
	 * {@link #visitNode visitNode}.
	 */
	protected final void traverseNodes(Flowgraph flowgraph)
	throws CompilationException {
		// The node count is read once, so nodes added during the traversal are not visited. Null
		// slots are skipped.
		for (int i = 0, last = flowgraph.getNodeCount(); i < last; i++) {
			Node node = flowgraph.getNode(i);
			if (node == null) {
				continue;
			}
			visitNode(node);
		}
	}

	/**
	 * For each non-null node in <tt>flowgraph</tt>, in reverse index order,
	 * call {@link #visitNode visitNode}.
	 */
	protected final void traverseNodesBackwards(Flowgraph flowgraph)
	throws CompilationException {
		for (int i = flowgraph.getNodeCount()-1; i >= 0; i--) {
			Node node = flowgraph.getNode(i);
			if (node == null) {
				continue;
			}
			visitNode(node);
		}
	}

	/**
	 * If <tt>node</tt> is a block, pass it on to {@link #visitBlock}.
	 */
	protected void visitNode(Node node)
	throws CompilationException {
		if (node instanceof Block) {
			visitBlock((Block) node);
		}
	}

	/**
	 * Process all operations in <tt>block</tt> by a forward traversal.
	 */
	protected void visitBlock(Block block)
	throws CompilationException {
		traverseOps(block);
	}

	protected final void traverseOps(Block block)
	throws CompilationException {
		Op op = block.getFirstOp();
		while (op != null) {
			// The next op is taken before visitOp, so visitOp may delete or replace op.
			Op next = op.getNext();
			visitOp(op);
			op = next;
		}
	}

	protected final void traverseOpsBackwards(Block block)
	throws CompilationException {
		Op op = block.getBranch();
		while (op != null) {
			// The prev op is taken before the visit, for the same reason.
			Op prev = op.getPrev();
			visitOp(op);
			op = prev;
		}
	}

	protected void visitOp(Op op)
	throws CompilationException {
		// A subclass that keeps the default visitBlock must override this method.
		throw new InternalCompilerError(
			"visitOp not defined in " + getName());
	}

	//
	// custom stuff
	//

	/**
	 * Called by {@link #run} after the flowgraph has been visited.  If this
	 * method returns true, {@link Flowgraph#checkConsistency} is called on
	 * the flowgraph.
	 */
	protected boolean checkConsistency() {
		return true;
	}

	private boolean dominatorsChanged = false;

	protected void dominatorTreeChanged() {
		dominatorsChanged = true;
	}

	/**
	 * Get the name of this phase.
	 *
	 * @return the name of this phase
	 */
	public String getName() {
		// The name is cached. For example, "cysaren.ssakit.PhaseSCC" becomes "PhaseSCC".
		if (name == null) {
			String fullname = getClass().getName();
			int dot = fullname.lastIndexOf('.');
			name = dot < 0 ? fullname : fullname.substring(dot + 1);
		}
		return name;
	}

	private String name;
	
	/**
	 * Record a count value.
	 */
	public final void recordCount(int count, String unit) {
		flowgraph.recordCount(count, unit);
	}
	
	/**
	 * Assert that <code>condition</code> is true.
	 *
	 * @param condition the condition
	 */
	public static void assert_(boolean condition) {
		// Always checked, independent of the JVM's -ea flag.
		if (!condition) {
			throw new AssertionFailure();
		}
	}
}
