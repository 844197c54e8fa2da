/*
 * An unconditional jump with exactly one successor, the target, and no sources, so any source
 * request throws InvalidFlowgraph. It reports itself free of side effects and mergable, and prints
 * as goto with the target.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;

/**
 * An unconditional jump.
 */
public class Goto extends BranchOp {

    private Node target;

    public Goto(Node target) {
        this.target = target;
    }

    public int getSuccCount() {
        return 1;
    }

    public Node getSucc(int index) {
        CompilerObject.assert_(index == 0);
        return target;
    }

    public void setSucc(int index, Node node) {
        // Only index 0 is accepted, and replacing it redirects the block's single outgoing edge.
        CompilerObject.assert_(index == 0);
        target = node;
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

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isMergable() {
        return true;
    }

    /** Nothing is emitted when the target comes next. */
    public void emit(Emitter emitter) throws CodeGenerationException {
        // The test is against the linearization's chosen next node, so the same Goto emits a jump
        // under one order and nothing under another.
        if (target != getLinearizationNext())
            emitter.jump(target.getLabel(emitter));
    }

    public void verify() {
    }

    public void printTo(PrintWriter stream) {
        stream.print("goto " + target);
    }
}
