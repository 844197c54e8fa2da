/*
 * Walks the flowgraph depth-first in preorder, using a visited table and a stack of nodes whose
 * successors are still being explored. getStart must come first and opens a walk. getNext returns
 * null once no stacked node has an unvisited successor, and that also clears the table so a new
 * walk can start.
 */
package cysaren.ssakit;

import java.util.Hashtable;

import cysaren.compiler.CompilerObject;
import cysaren.util.Stack;

public final class PreorderLinearization extends Linearization {

    public PreorderLinearization (Flowgraph flowgraph) {
	super (flowgraph);
    }

    private Hashtable visited = null;
    private final Stack stack = new Stack();

    public Node getStart () {
	CompilerObject.assert_(visited == null);
	Node start = super.getStart();
	visited = new Hashtable();
	visited.put(start, start);
	return start;
    }

    public Node getNext (Node node) {
	CompilerObject.assert_(node != null);
	for ( ;; ) {
	    CompilerObject.assert_(visited.get(node) == node);
	    int n = node.getSuccCount();
	    for ( int i = 0; i < n; i ++ ) {
		Node succ = node.getSucc(i);
		if ( visited.get(succ) == null ) {
		    visited.put(succ, succ);
		    stack.push(node);
		    return succ;
		}
	    }
	    if ( stack.empty() ) {
		visited = null;
		return null;
	    }
	    node = (Node) stack.pop();
	}
    }
}
