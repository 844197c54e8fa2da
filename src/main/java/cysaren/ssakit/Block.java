package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.util.Set;
import cysaren.util.Vector;

/**
 * A basic block: a named list of ops whose last one is a BranchOp. Phis, when present, lead the
 * list. The block's successors are its branch's.
 */
public class Block extends Node {

    private String name;

    /** The first and last op of the list; the last one is the branch once it is appended. */
    private Op first, last;
    private BranchOp branch;

    public Block(Flowgraph flowgraph, String name) {
        super(flowgraph);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Op getFirstOp() {
        return first;
    }

    public BranchOp getBranch() {
        return branch;
    }

    //////////////////////////////////////////////////////////////////////////
    // the op list

    /**
     * Append an op. A SimpleOp goes before the branch if there is one already; a BranchOp ends the
     * block.
     */
    public void append(Op op) {
        link(op);
        op.setBlock(this);
    }

    /** Put op at the end of the list without touching its value links. */
    private void link(Op op) {
        if (op instanceof BranchOp) {
            if (branch != null)
                throw new InvalidFlowgraph(this + " already ends in " + branch);
            op.setPrev((SimpleOp)last);
            if (last == null)
                first = op;
            else
                ((SimpleOp)last).setNext(op);
            last = op;
            branch = (BranchOp)op;
        }
        else
            linkBeforeBranch((SimpleOp)op);
    }

    /** Link op just before the branch, or at the end when there is no branch yet. */
    void linkBeforeBranch(SimpleOp op) {
        Op before = branch;
        SimpleOp after = (SimpleOp)(branch == null ? last : branch.getPrev());
        op.setPrev(after);
        op.setNext(before);
        if (after == null)
            first = op;
        else
            after.setNext(op);
        if (before == null)
            last = op;
        else
            before.setPrev(op);
    }

    void prepend(SimpleOp op) {
        op.setPrev(null);
        op.setNext(first);
        if (first == null)
            last = op;
        else
            first.setPrev(op);
        first = op;
        op.setBlock(this);
    }

    public void insertBeforeBranch(SimpleOp op) {
        linkBeforeBranch(op);
        op.setBlock(this);
    }

    /**
     * Move an op, possibly a branch, from another block to the end of this one, keeping its value
     * links.
     */
    public void appendMovedOperation(Op op) {
        op.getBlock().unlink(op);
        link(op);
        op.changeBlock(this);
    }

    /** Take op out of the list; its value links are left alone. */
    void unlink(Op op) {
        SimpleOp prev = op.getPrev();
        Op next = op.getNext();
        if (prev == null)
            first = next;
        else
            prev.setNext(next);
        if (next == null)
            last = prev;
        else
            next.setPrev(prev);
        if (op == branch)
            branch = null;
        op.setPrev(null);
        if (op instanceof SimpleOp)
            ((SimpleOp)op).setNext(null);
    }

    public void delete(Op op) {
        unlink(op);
    }

    public int countOps() {
        int count = 0;
        for (Op op = first; op != null; op = op.getNext())
            count++;
        return count;
    }

    //////////////////////////////////////////////////////////////////////////
    // edges

    public int getSuccCount() {
        return branch == null ? 0 : branch.getSuccCount();
    }

    public Node getSucc(int i) {
        return branch.getSucc(i);
    }

    public void setSucc(int i, Node succ) {
        branch.setSucc(i, succ);
    }

    /**
     * Leading phis lose the matching source once the predecessor is gone.
     */
    public void removePred(int predIndex) {
        super.removePred(predIndex);
        if (!wasDeleted()) {
            for (Op op = first; op instanceof Phi; op = op.getNext())
                ((Phi)op).removeSource(predIndex);
        }
    }

    public boolean isMergable() {
        return branch != null && branch.isMergable();
    }

    //////////////////////////////////////////////////////////////////////////
    // SSA construction

    void collectAssignableVariables(Set variables) {
        for (Op op = first; op != null; op = op.getNext())
            op.collectAssignableVariables(variables);
    }

    void insertPhi(AssignableVariable variable) {
        prepend(Phi.create(variable, getPredCount()));
    }

    /**
     * Renames the sources and results of each op in order, goes on to the successors' phis and
     * the dominator-tree children, then pops the definitions made here in reverse order.
     */
    void renameVariables() throws VerificationException {
        Vector defined = new Vector();
        for (Op op = first; op != null;) {
            Op next = op.getNext();
            op.renameSources();
            if (!op.wasDeleted()) {
                op.pushSSADefs();
                defined.add(op);
            }
            op = next;
        }
        super.renameVariables();
        for (int i = defined.size() - 1; i >= 0; i--)
            ((Op)defined.get(i)).popSSADefs();
    }

    /**
     * Each leading phi takes the current name of its variable as the source from pred. A phi that
     * replaced itself is swapped for its replacement in the list.
     */
    void setPhiSources(Node pred, int whichPred) {
        for (Op op = first; op instanceof Phi;) {
            Op next = op.getNext();
            Phi phi = (Phi)op;
            phi.setSource(whichPred);
            Op replacement = phi.getReplacement();
            if (replacement != null)
                splice(phi, replacement);
            op = next;
        }
    }

    /**
     * Put replacement in the list where old was, and move old's writer and reader links to it.
     */
    private void splice(Op old, Op replacement) {
        Variable dest = old.getResult(0);
        if (dest instanceof SSAVariable)
            ((SSAVariable)dest).setWriter(0, replacement);
        SimpleOp prev = old.getPrev();
        Op next = old.getNext();
        replacement.setPrev(prev);
        ((SimpleOp)replacement).setNext(next);
        if (prev == null)
            first = replacement;
        else
            prev.setNext(replacement);
        next.setPrev((SimpleOp)replacement);
        old.setPrev(null);
        ((SimpleOp)old).setNext(null);
        replacement.setBlock(this);
        for (int i = 0, n = getPredCount(); i < n; i++) {
            Value source = old.getSource(i);
            if (source != null)
                source.removeReader(old);
        }
    }

    void computeInitialTypes(Vector deferred) throws CompilationException {
        for (Op op = first; op != null; op = op.getNext())
            op.computeInitialTypes(deferred);
    }

    int computeWeight(int intraWeight, int interWeight) {
        weight = branch.getBaseWeight(intraWeight);
        return weight;
    }

    //////////////////////////////////////////////////////////////////////////
    // storage allocation and emission

    protected void initializeLocations(StorageAllocator allocator) {
        for (Op op = first; op != null; op = op.getNext())
            op.initializeLocations(allocator);
    }

    private Label label;
    private Emitter labelEmitter;

    /**
     * One label per block and emitter, made on first use; named after the block when the
     * flowgraph keeps debug names.
     */
    public Label getLabel(Emitter emitter) throws CodeGenerationException {
        if (label == null || labelEmitter != emitter) {
            label = getFlowgraph().debugNames ? emitter.newLabel(name) : emitter.newLabel();
            labelEmitter = emitter;
        }
        return label;
    }

    public void emit(Emitter emitter, Node prev) throws CompilationException {
        super.emit(emitter, prev);
        for (Op op = first; op != null; op = op.getNext())
            op.emit(emitter);
    }

    //////////////////////////////////////////////////////////////////////////
    // debugging

    /**
     * Besides the node checks: the block ends in a branch, every op belongs to it, and phis come
     * first.
     */
    public void checkConsistency() throws InconsistentFlowgraph {
        super.checkConsistency();
        if (branch == null || last != branch)
            throw new InconsistentFlowgraph(this, "does not end in a branch");
        boolean phis = true;
        for (Op op = first; op != null; op = op.getNext()) {
            if (op.getBlock() != this)
                throw new InconsistentFlowgraph(this, op + " belongs to " + op.getBlock());
            if (op instanceof Phi) {
                if (!phis)
                    throw new InconsistentFlowgraph(this, op + " does not lead the block");
            }
            else
                phis = false;
            op.checkConsistency();
        }
    }

    public void printTo(PrintWriter stream) {
        super.printTo(stream);
        for (Op op = first; op != null; op = op.getNext()) {
            stream.print("\t");
            op.printTo(stream);
            stream.println();
        }
    }
}
