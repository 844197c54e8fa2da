/*
 * A two-way branch whose only source is the tested value, kept at index 0; any other index fails
 * the assertion, while the successors and emission come from IfThenElse.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilerObject;

/**
 * A two-way branch on one value.
 */
public abstract class SingleValueIf extends IfThenElse {

    protected Value value;

    public SingleValueIf(Value value, Node thenNode, Node elseNode) {
        super(thenNode, elseNode);
        this.value = value;
    }

    public int getSourceCount() {
        return 1;
    }

    public Value getSource(int index) {
        CompilerObject.assert_(index == 0);
        return value;
    }

    protected void setSource(int index, Value v) {
        CompilerObject.assert_(index == 0);
        value = v;
    }
}
