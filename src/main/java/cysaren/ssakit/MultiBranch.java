package cysaren.ssakit;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;

/**
 * A branch on a selector to one of several targets; successors are the targets in order, then the
 * default. The same node may appear more than once.
 */
public abstract class MultiBranch extends BranchOp {

    protected Value selector;
    protected Node[] targets;
    protected Node defaultNode;

    public MultiBranch(Value selector, Node[] targets, Node defaultNode) {
        this.selector = selector;
        this.targets = targets;
        this.defaultNode = defaultNode;
    }

    public int getSuccCount() {
        return targets.length + 1;
    }

    public Node getSucc(int index) {
        return index == targets.length ? defaultNode : targets[index];
    }

    public void setSucc(int index, Node node) {
        if (index == targets.length)
            defaultNode = node;
        else
            targets[index] = node;
    }

    public int getSourceCount() {
        return 1;
    }

    public Value getSource(int index) {
        CompilerObject.assert_(index == 0);
        return selector;
    }

    protected void setSource(int index, Value value) {
        CompilerObject.assert_(index == 0);
        selector = value;
    }

    public boolean isSideEffectFree() {
        return true;
    }

    /** The labels of the targets, in order. */
    protected Label[] getTargetLabels(Emitter emitter) throws CodeGenerationException {
        Label[] labels = new Label[targets.length];
        for (int i = 0; i < targets.length; i++)
            labels[i] = targets[i].getLabel(emitter);
        return labels;
    }
}
