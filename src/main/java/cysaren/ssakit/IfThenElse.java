package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;

/**
 * A two-way branch: successor 0 is the then node, successor 1 the else node.
 */
public abstract class IfThenElse extends BranchOp {

    private Node thenNode;
    private Node elseNode;

    public IfThenElse(Node thenNode, Node elseNode) {
        this.thenNode = thenNode;
        this.elseNode = elseNode;
    }

    public Node getThenNode() {
        return thenNode;
    }

    public Node getElseNode() {
        return elseNode;
    }

    public int getSuccCount() {
        return 2;
    }

    public Node getSucc(int index) {
        CompilerObject.assert_(index == 0 || index == 1);
        return index == 0 ? thenNode : elseNode;
    }

    public void setSucc(int index, Node node) {
        CompilerObject.assert_(index == 0 || index == 1);
        if (index == 0)
            thenNode = node;
        else
            elseNode = node;
    }

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean selectThenBranch() {
        return selectBranch(0);
    }

    public boolean selectElseBranch() {
        return selectBranch(1);
    }

    /**
     * True when node can only be reached through the then edge: the then node has this block as
     * its only predecessor and dominates node.
     */
    public boolean thenBranchContains(Node node) {
        return thenNode.getPredCount() == 1 && thenNode.dominates(node);
    }

    /**
     * Hoisting the test into a loop preheader is not done; the loop is left as it is.
     */
    public boolean moveThenOutOfLoop(Block preheader) {
        return false;
    }

    /**
     * Hoisting the test into a loop preheader is not done; the loop is left as it is.
     */
    public boolean moveElseOutOfLoop(Block preheader) {
        return false;
    }

    /** Jump to dest when the condition holds. */
    public abstract void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException;

    /** Jump to dest when the condition does not hold. */
    public abstract void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException;

    protected abstract void printCondition(PrintWriter stream);

    /**
     * Falls through to whichever successor comes next; when neither does, a conditional jump to
     * the then node is followed by a jump to the else node.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        Node next = getLinearizationNext();
        if (next == elseNode)
            emitTrueJump(emitter, thenNode);
        else if (next == thenNode)
            emitFalseJump(emitter, elseNode);
        else {
            emitTrueJump(emitter, thenNode);
            emitter.jump(elseNode.getLabel(emitter));
        }
    }

    public void printTo(PrintWriter stream) {
        stream.print("if (");
        printCondition(stream);
        stream.print(") goto " + thenNode + " else goto " + elseNode);
    }
}
