/*
 * Records each assignment to a variable that may be written many times and rewrites it into SSA
 * form. insertPhis picks a path by writer count: with none it only fails if something reads the
 * variable, with one it swaps in a single SimpleSSAVariable after checking dominance, and with
 * more it walks the dominance frontier and places phis there. During renaming, pushSSADefIn,
 * renameUseIn and popSSADef share a stack whose top is the definition now in force.
 * finishSSAConversion needs that stack empty and then drops the accessor vectors, so writer
 * queries belong before it.
 */
package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.util.Stack;
import cysaren.util.Vector;

/**
 * A pre-SSA variable that can be assigned multiple times.
 *
 * <h2>Lifetime</h2>
 *
 * During SSA conversion, accessor vectors are used; these are cleared by
 * {@code finishSSAConversion} when SSA conversion finishes.
 *
 */

public final class AssignableVariable extends Variable {

	/**
	 * Constructs a variable; the constructor argument {@code name}
	 * may be {@code null}.
	 */

	public AssignableVariable(String name) {
		this.name = name;
	}

	String name;

	/*-- accessor methods --------------------------------------------*/

	private Vector writers = new Vector();

	int addWriter(Writer writer) {
		writers.add(writer);
		// Returns the writer's position in the vector, so the first writer added gets 0.
		return writers.size()-1;
	}

	void removeWriter(Writer writer) {
		/* no-op */
	}

	void removeReader(Reader reader) {
		/* no-op */
	}

	private void clearAccessors() {
		readers = null;
		writers = null;
	}

	/*-- accessor vector operations ----------------------------------*/

	/**
	 * Iterates over all assignments to this variable.
	 */

	public Enumeration enumerateWriters() {
		return writers.elements();
	}

	public int getWriterCount() {
		return writers.size();
	}

	public Writer getWriter(int i) {
		return (Writer)writers.get(i);
	}

	protected void setWriter(int i, Writer writer) {
		writers.set(i, writer);
	}

	/*-- SSA construction --------------------------------------------*/

	void insertPhis(DominanceFrontierState state) throws VerificationException  {
		int n = getWriterCount();
		// With no writers, any read is an internal error naming the first reader; with no readers
		// the variable is dead and nothing is done.
		if (n == 0) {
			if (getReaderCount() > 0) {
				Reader r = getReader(0);
				throw new InternalCompilerError(this + ": used without definition in " + r);
			}
			/* fall through: variable is dead */
		} else if (n == 1) {
			// A lone definition is already in SSA form, so no phis are needed.
			replaceWithSimpleSSAVariable();
		} else {
			Flowgraph flowgraph = getWriter(0).getNode().getFlowgraph();
			flowgraph.startTimer("filling bank");
			try {
				for (int i = 0, nMax = getWriterCount(); i < nMax; i++) {
					// Seeds the bank with the node of every definition; the frontier loop below
					// drains it.
					state.maybeInsertNodeInBank(getWriter(i).getNode());
				}
			} finally {
				flowgraph.endTimer("filling bank");
			}

			flowgraph.startTimer("computing frontier");
			try {
				Node node;
				// Runs until the bank is empty, passing each node's level from the state to its
				// frontier step.
				while (null != (node = state.getNextBankNode())) {
					node.dominanceFrontierStep(state.getLevel(node),
					                           state);
				}
			} finally {
				flowgraph.endTimer("computing frontier");
			}

			flowgraph.startTimer("placing phis");
			try {
				Vector frontier = state.getFrontier();
				for (int i = 0; i < frontier.size(); i++) {
					Node node = (Node)frontier.get(i);
					// Each node in the computed frontier gets a phi for this variable.
					node.insertPhi(this);
				}
			} finally {
				flowgraph.endTimer("placing phis");
			}
		}
	}

	/**
	 * Within one node, op1 dominates op2 only if walking forward from op1's successor reaches op2.
	 * An op does not dominate itself: it reads its sources before it writes its results.
	 */
	private boolean dominates(Accessor n1, Accessor n2) {
		Node node1 = n1.getNode();
		Node node2 = n2.getNode();
		if (!node1.dominates(node2)) {
			return false;
		} else if (node1 != node2) {
			return true;
		} else if (n1 instanceof Op && n2 instanceof Op) {
			// If op2 comes before op1 in the node, the walk reaches null and answers false.
			Op op1 = ((Op)n1).getNext();
			Op op2 = (Op)n2;
			while (op1 != op2) {
				if (op1 == null) {
					return false;
				}
				op1 = op1.getNext();
			}
			return true;
		} else {
			throw new InternalCompilerError("dominates(" + n1 + ", " + n2 + ") in " +
			                                  node1 + ": in same node but are not operations");
		}
	}

	/*
	 * This is a simple optimization of known-to-be-SSA variables:
	 */

	private void replaceWithSimpleSSAVariable() throws VerificationException {
		Writer writer = getWriter(0);
		Node node = writer.getNode();

		Flowgraph fg = node.getFlowgraph();
		fg.startTimer("simple SSA replacement");
		try {

			/*
			 * Check that the definition dominates every reachable use.
			 */

			for (int i = 0, nMax = getReaderCount(); i < nMax; i++) {
				Reader u = getReader(i);
				// Uses in unreachable nodes are exempt, so only reachable reads must follow the
				// definition.
				if (!dominates(writer, u) && u.getNode().isReachable()) {
					throw new VerificationException("variable " + this +
		                                          " used in " + u +
		                                     " before definition");
				}
			}

			/*
			 * Replace definition and uses.
			 */

			SimpleSSAVariable redef = new SimpleSSAVariable(writer, name);
			// Stops at the first result slot holding this variable; within each reader, the break
			// limits replacement to its first matching source.
			for (int i = 0, nMax = writer.getResultCount(); i < nMax; i++) {
				if (writer.getResult(i) == this) {
					writer.replaceResult(i, redef);
					for (int j = 0, jMax = getReaderCount(); j < jMax; j++) {
						Reader u = getReader(j);
						for (int k = 0; k < u.getSourceCount(); k++) {
							if (u.getSource(k) == this) {
								u.replaceSource(k, redef);
								break;
							}
						}
					}
					return;
				}
			}

			/*
			 * Not found?
			 */

			throw new InconsistentFlowgraph(this + ": is not defined by writer " + writer);
		} finally {
			fg.endTimer("simple SSA replacement");
		}
	}

	/**
	 * Numbers the ReplacementSSAVariables made by pushSSADefIn: 0, then 1, then 2, and so on.
	 */
	private int label = 0;
	/**
	 * Created on the first push and cleared by finishSSAConversion.
	 */
	private Stack stack = null;

	void pushSSAReplacement(SSAVariable v) {
		Stack s = stack;
		if (s == null) {
			s = new Stack();
			stack = s;
		}
		s.push(v);
	}

	void pushSSADefIn(Writer writer, int resultIndex) {
		// The new variable replaces the result and stays current until the matching popSSADef.
		SSAVariable v = new ReplacementSSAVariable(writer, this, label++);
		writer.replaceResult(resultIndex, v);
		pushSSAReplacement(v);
	}

	void renameUseIn(Op op, int sourceIndex) throws VerificationException {
		Value v = currentReplacement();
		// No definition is in force on the current renaming path, so the op is told its source is
		// undefined.
		if (v == null) {
			op.undefinedSource(sourceIndex);
		} else {
			op.replaceSource(sourceIndex, v);
		}
	}

	void popSSADef() {
		Stack s = stack;
		// Every pop must match an earlier push; an empty or absent stack means they are
		// unbalanced.
		if (s == null || s.empty()) {
			throw new InternalCompilerError("stack for " + this + " is empty");
		} else {
			SSAVariable v = (SSAVariable)s.pop();
			v.removeExternalReference();
		}
	}

	SSAVariable currentReplacement() {
		Stack s = stack;
		return (s == null || s.empty()? null : (SSAVariable)s.peek());
	}

	void finishSSAConversion() {
		// A leftover entry means some definition was pushed without its matching pop.
		if (stack != null && !stack.empty()) {
			throw new InternalCompilerError("renaming stack for " + this + " not empty after SSA conversion");
		}
		stack = null;
		clearAccessors();
	}

	/*-- storage allocation ------------------------------------------*/

	protected void initializeLocation(StorageAllocator a) {
		// Storage is never allocated for this variable; the call always throws.
		throw new InternalCompilerError("can't allocate a location for assignable variable " + this);
	}

	public long computeWeight() {
		long weight = super.computeWeight();
		// Adds each defining node's weight to the inherited weight, e.g. base 10 with writers in
		// nodes of weight 4 and 6 gives 20.
		for (int i = 0, n = getWriterCount(); i < n; i++) {
			weight += getWriter(i).getNode().getWeight();
		}
		return weight;
	}

	/*-- printing ----------------------------------------------------*/

	public void printTo(PrintWriter out) {
		out.print(name);
	}

	public String toString() {
		return name;
	}

}
