package cysaren.ssakit;

import cysaren.compiler.CompilerObject;

/**
 * A single-result op with one source. Pure and free of side effects unless a subclass says
 * otherwise.
 */
public abstract class UnaryOp extends SingleResultOp {

    protected Value source;

    public UnaryOp(Variable dest, Value source) {
        super(dest);
        this.source = source;
    }

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isPure() {
        return true;
    }

    public int getSourceCount() {
        return 1;
    }

    public Value getSource(int index) {
        CompilerObject.assert_(index == 0);
        return source;
    }

    protected void setSource(int index, Value value) {
        CompilerObject.assert_(index == 0);
        source = value;
    }
}
