/*
 * Removes class-initialization branches that an earlier initialization already covers. It walks
 * the node tree depth-first from the entry node and carries an immutable linked list of classes
 * already initialized on the path. A block ending in InitializeClass for a class the list covers
 * is switched to its default branch. Otherwise its class is pushed onto a new list that only that
 * block's children see, so sibling subtrees never share entries.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.Node;

/**
 * Removes <code>InitializeClass</code> operations that are dominated
 * by an earlier initialization.
 *
 **/
public final class RedundantInitializationElimination extends cysaren.ssakit.Phase {

    /**
     * Only entry point. The constructor is private and each run uses a fresh phase.
     */
    public static void apply(cysaren.ssakit.Flowgraph flowgraph) throws CompilationException {
	new RedundantInitializationElimination(flowgraph).run();
    }

    private RedundantInitializationElimination(cysaren.ssakit.Flowgraph flowgraph) {
	super(flowgraph);
    }

    protected void visitFlowgraph() {
	visitNode(flowgraph.getEntryNode(), null);
    }

    /**
     * Only a block whose branch is an InitializeClass gets special handling. All other nodes pass
     * the list through unchanged.
     */
    private void visitNode(Node node, InitializationList initialized) {
	if (node instanceof cysaren.ssakit.Block) {
	    cysaren.ssakit.Block block = (cysaren.ssakit.Block) node;
	    cysaren.ssakit.BranchOp branch = block.getBranch();
	    if (branch instanceof InitializeClass) {
		visitInitialization(block, (InitializeClass) branch, initialized);
		return;
	    }
	}
	visitChildren(node, initialized);
    }

    private void visitChildren(Node node, InitializationList initialized) {
	int n = node.getChildCount();
	for (int i = 0; i < n; i++)
	    visitNode(node.getChild(i), initialized);
    }

    /**
     * A null list means nothing is initialized yet on this path. In either case the children are
     * still visited, and a removed initialization adds no entry.
     */
    private void visitInitialization(cysaren.ssakit.Block block, InitializeClass init, InitializationList initialized) {
	Metaclass metaclass = init.getMetaclass();
	if (initialized != null && initialized.includesSubclass(metaclass)) {
	    // there's a dominating initialization that covers this class:
	    // delete this initialization
	    if (!init.selectDefaultBranch())
		throw new InternalCompilerError("couldn't delete redundandant initialization " + init);
	    visitChildren(block, initialized);
	} else
	    visitChildren(block, new InitializationList(metaclass, initialized));
    }

    /**
     * Singly linked list of initialized classes, each entry sharing the tail of its parent path.
     */
    private static final class InitializationList {

	private final Metaclass metaclass;
	private final InitializationList next;
	
	InitializationList(Metaclass metaclass, InitializationList next) {
	    this.metaclass = metaclass;
	    this.next = next;
	}

	Metaclass getMetaclass() {
	    return metaclass;
	}

	InitializationList getNext() {
	    return next;
	}

	/**
	 * Walks the list recursively. An interface matches only an entry for itself. A class matches
	 * if any listed class is a subtype of it. For example, after initializing B, which extends A,
	 * a later initialization of A is removed, but the reverse does not happen.
	 */
	boolean includesSubclass(Metaclass other) {
	    if (other.isInterface()) {
		// an interface is only covered by its own initialization
		if (metaclass == other)
		    return true;
	    } else if (metaclass.isSubtype(other))
		return true;
	    if (next == null)
		return false;
	    else
		return next.includesSubclass(other);
	}        
    }
}
