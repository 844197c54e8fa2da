/*
 * Finds strongly connected components among nodes reachable from the entry node with Tarjan's
 * method. The constructor sizes the arrays by node count, so every node index must lie within that
 * count. The depth-first search gives each node a preorder number and a low link. When a node's
 * low link equals its own number, the stack is popped down to that node and the component is
 * passed to visitSCC, which prints it.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.util.Stack;
import cysaren.util.Vector;

/**
 * Identify strongly-connected components of the flowgraph reachable from
 * its entry node.
 */
public class PhaseSCC
extends Phase {

	private int[] dfsNum;
	private int[] low;
	private boolean[] visited;
	
	public static void apply(Flowgraph flowgraph) throws CompilationException {
		new PhaseSCC(flowgraph).run();
	}

	private PhaseSCC(Flowgraph flowgraph) {
		super(flowgraph);
		int N = flowgraph.getNodeCount();
		dfsNum = new int[N];
		low = new int[N];
		visited = new boolean[N];
	}
	
	protected void visitFlowgraph() throws CompilationException {
		depthFirstSearch(flowgraph.getEntryNode());
	}

	int dfsNextNumber = 0;
	Stack stack = new Stack();

	void depthFirstSearch(Node node) {
		int index = node.getIndex();
		assert_(!visited[index]);
		visited[index] = true;

		int number = dfsNextNumber++;
		dfsNum[index] = number;
		low[index] = number;

		stack.push(node);

		int succCount = node.getSuccCount();
		for (int i = 0; i < succCount; i++) {
			Node succ = node.getSucc(i);
			int succIndex = succ.getIndex();
			if (!visited[succIndex]) {
				depthFirstSearch(succ);
				if (low[index] > low[succIndex]) {
					low[index] = low[succIndex];
				}
			}
			// An edge to an earlier-numbered node still on the stack lowers the low link. For a
			// loop A→B→A, A gets 0 and B gets 1; B's edge back to A sets low[B] to 0, and that
			// value then propagates to A.
			if (dfsNum[succIndex] < dfsNum[index] && stack.contains(succ)) {
				low[index] = Math.min(dfsNum[succIndex], low[index]);
			}
		}

		// A node whose low link is still its own number is the root of its component; for the
		// A→B→A loop this pops B and A as one component.
		if (low[index] == dfsNum[index]) {
			Vector scc = new Vector();
			Node x;
			do {
				x = (Node) stack.pop();
				scc.add(x);
			} while (x != node);
			visitSCC(node, scc);
		}
	}

	protected void visitSCC(Node entry, Vector scc) {
		System.out.println("visitSCC(" + entry + ", " + scc + ")");
	}
}
