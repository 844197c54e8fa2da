package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.util.Vector;

/**
 * Gives every phi its copies at the ends of the predecessor blocks. The phis stay in place and
 * emit nothing. Afterwards critical edges are allowed again.
 */
public class SSADeconstruction extends Phase {

    private Vector phis = new Vector();

    private SSADeconstruction(Flowgraph flowgraph) {
        super(flowgraph);
    }

    public static void apply(Flowgraph flowgraph) throws CompilationException {
        new SSADeconstruction(flowgraph).run();
    }

    /**
     * The phis are collected first, in block order, since the copies are inserted into the blocks
     * being walked.
     */
    protected void visitFlowgraph() throws CompilationException {
        traverseNodes(flowgraph);
        for (int i = 0; i < phis.size(); i++)
            ((Phi)phis.get(i)).generatePhiCopies();
        flowgraph.setState(2);
    }

    protected void visitBlock(Block block) {
        for (Op op = block.getFirstOp(); op instanceof Phi; op = op.getNext())
            phis.add(op);
    }
}
