package cysaren.ssakit;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.util.Set;

/**
 * The node where the procedure ends: the successor of every ExitOp, and the target of exceptions
 * that propagate to the caller. It has no successors and no ops.
 */
public class ExitNode extends Node {

    ExitNode(Flowgraph flowgraph) {
        super(flowgraph);
    }

    public String getName() {
        return "exit";
    }

    public int getSuccCount() {
        return 0;
    }

    public Node getSucc(int i) {
        throw new InvalidFlowgraph("exit has no successor " + i);
    }

    public void setSucc(int i, Node succ) {
        throw new InvalidFlowgraph("exit has no successor " + i);
    }

    public int countOps() {
        return 0;
    }

    public boolean isMergable() {
        return false;
    }

    public void delete(Op op) {
        throw new InvalidFlowgraph("exit has no op " + op);
    }

    /** Leaving the procedure needs no label; for an exception it means "thrown to the caller". */
    public Label getLabel(Emitter emitter) throws CodeGenerationException {
        return null;
    }

    void collectAssignableVariables(Set variables) {
    }

    /** Nothing is merged at the exit. */
    void insertPhi(AssignableVariable variable) {
    }

    /** Runs once per call. */
    int computeWeight(int intraWeight, int interWeight) {
        weight = interWeight;
        return weight;
    }

    protected void initializeLocations(StorageAllocator allocator) {
    }
}
