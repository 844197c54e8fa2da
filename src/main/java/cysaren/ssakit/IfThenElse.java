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
     * Moves this test, the branch of a loop header whose then node lies outside the loop, to the
     * end of the preheader: the preheader goes to the then node itself when the test selects it
     * and enters the loop otherwise, and the header goes on to the else node. False when the test
     * is left where it is.
     */
    public boolean moveThenOutOfLoop(Block preheader) {
        return moveOutOfLoop(0, preheader);
    }

    /** Like moveThenOutOfLoop, with the else node left by the preheader. */
    public boolean moveElseOutOfLoop(Block preheader) {
        return moveOutOfLoop(1, preheader);
    }

    /**
     * The test is moved only when the header holds nothing else but phis (other ops would be
     * skipped), the preheader ends in a plain jump, and every read of a phi stays below the
     * successor the header keeps. The preheader's edge into the header gets a block of its own,
     * since the preheader now branches; the test takes its succPredIndex along, with that block's
     * slot. The header's dominator children other than the kept successor are reached from the
     * preheader past the header now, so the preheader becomes their immediate dominator.
     */
    private boolean moveOutOfLoop(int k, Block preheader) {
        Block header = getBlock();
        Node target = getSucc(k), stay = getSucc(1 - k);
        if ((getPrev() != null && !(getPrev() instanceof Phi))
            || !(preheader.getBranch() instanceof Goto) || !readsStayBelow(header, stay))
            return false;
        int[] index = header.succPredIndex;
        header.succPredIndex = new int[] { index[1 - k] };
        getFlowgraph().splitEdge(preheader, 0);
        Block split = (Block)preheader.getSucc(0);
        index[1 - k] = preheader.succPredIndex[0];
        preheader.succPredIndex = index;
        preheader.getBranch().delete();
        preheader.appendMovedOperation(this);
        header.append(new Goto(stay));
        setSucc(1 - k, split);
        target.setPred(index[k], preheader);
        split.setImmediateDominator(preheader);
        header.rearrangeDominators(preheader, split);
        for (int i = 0; i < header.getChildCount();)
            if (header.getChild(i) == stay)
                i++;
            else
                header.getChild(i).rearrangeDominators(header, preheader);
        return true;
    }

    /**
     * True when every read of a value the header's phis define lies in a node stay dominates, so
     * that it is still dominated by the header; a phi reads its source at the end of the matching
     * predecessor.
     */
    private static boolean readsStayBelow(Block header, Node stay) {
        for (Op phi = header.getFirstOp(); phi instanceof Phi; phi = phi.getNext()) {
            Value value = phi.getResult(0);
            for (int i = 0, n = value.getReaderCount(); i < n; i++) {
                Reader reader = value.getReader(i);
                Node node = reader.getNode();
                for (int j = 0, m = reader.getSourceCount(); j < m; j++)
                    if (reader.getSource(j) == value
                        && !stay.dominates(reader instanceof Phi ? node.getPred(j) : node))
                        return false;
            }
        }
        return true;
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
