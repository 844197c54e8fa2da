package cysaren.ssakit;

/**
 * A single-result op without sources. Pure and free of side effects unless a subclass says
 * otherwise.
 */
public abstract class NullaryOp extends SingleResultOp {

    public NullaryOp(Variable dest) {
        super(dest);
    }

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isPure() {
        return true;
    }

    public int getSourceCount() {
        return 0;
    }

    public Value getSource(int index) {
        throw new InvalidFlowgraph(this + " has no source " + index);
    }

    protected void setSource(int index, Value value) {
        throw new InvalidFlowgraph(this + " has no source " + index);
    }
}
