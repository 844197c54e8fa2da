package cysaren.ssakit;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;

/**
 * The last op of a block. It owns the block's successors; the block delegates its edges to it.
 */
public abstract class BranchOp extends Op implements HasSuccessors {

    public BranchOp() {
    }

    /** A branch is always last. */
    public final Op getNext() {
        return null;
    }

    public abstract int getSuccCount();

    public abstract Node getSucc(int index);

    /** Also accepts null, for an edge that is being cut or not yet set. */
    public abstract void setSucc(int index, Node node);

    public boolean isSideEffectFree() {
        return false;
    }

    public boolean isPure() {
        return false;
    }

    public int getResultCount() {
        return 0;
    }

    public Variable getResult(int index) {
        throw new InvalidFlowgraph(this + " has no result " + index);
    }

    protected void setResult(int index, Variable value) {
        throw new InvalidFlowgraph(this + " has no result " + index);
    }

    protected PotentialType computeResultType(int n) throws cysaren.compiler.CompilationException {
        throw new InternalCompilerError(this + " has no result " + n);
    }

    /**
     * Hidden successors are reached by ways other than the ordinary edges (a subroutine return);
     * they count for liveness only.
     */
    public int getHiddenSuccCount() {
        return 0;
    }

    public Node getHiddenSucc(int n) {
        throw new InvalidFlowgraph(this + " has no hidden successor " + n);
    }

    public void removeHiddenSucc(int n) {
        throw new InvalidFlowgraph(this + " has no hidden successor " + n);
    }

    /**
     * True when the block may be merged with its single successor (it ends in a plain jump).
     */
    public boolean isMergable() {
        return false;
    }

    /**
     * The weight of the block this branch ends, given the weight its place in the loops gives it.
     */
    protected int getBaseWeight(int predWeight) {
        return predWeight;
    }

    /**
     * Keep only successor n: the other edges are cut, with the cascade that removePred does for
     * nodes left without predecessors, and a Goto to the kept successor replaces this branch.
     */
    public boolean selectBranch(int n) {
        Block block = getBlock();
        Node keep = getSucc(n);
        int keepPredIndex = block.succPredIndex[n];
        for (int i = getSuccCount() - 1; i >= 0; i--) {
            if (i == n)
                continue;
            Node succ = getSucc(i);
            int predIndex = block.succPredIndex[i];
            if (succ == keep) {
                // A second edge to the kept node: it stays reachable, only the slot goes.
                succ.removePred(predIndex);
                if (predIndex < keepPredIndex)
                    keepPredIndex--;
            }
            else {
                setSucc(i, null);
                succ.removePred(predIndex);
            }
        }
        delete();
        block.append(new Goto(keep));
        block.succPredIndex = new int[] { keepPredIndex };
        return true;
    }

    /**
     * Called when the branch's results are no longer used. By default the branch stays.
     */
    public boolean selectDefaultBranch() {
        return false;
    }

    public Node getLinearizationNext() {
        return getBlock().getLinearizationNext();
    }
}
