package cysaren.ssakit;

import cysaren.compiler.CompilerObject;

/**
 * A branch that leaves the procedure. Its only successor is the flowgraph's ExitNode, which stays
 * in place when edges are cut.
 */
public abstract class ExitOp extends BranchOp {

    public ExitOp() {
    }

    public int getSuccCount() {
        return 1;
    }

    public Node getSucc(int index) {
        CompilerObject.assert_(index == 0);
        return getFlowgraph().getExitNode();
    }

    /** The successor cannot change; only the exit node itself (or null) is accepted. */
    public void setSucc(int index, Node node) {
        CompilerObject.assert_(index == 0 && (node == null || node instanceof ExitNode));
    }
}
