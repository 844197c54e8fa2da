package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * Removes copies in SSA form: the uses of a copy's destination read its source instead. Phis that
 * only merge one dominating value with themselves go the same way. Repeats until nothing changes,
 * because removing one phi can turn another into such a cycle.
 */
public class CopyElimination extends Phase {

    private boolean changed;

    private CopyElimination(Flowgraph flowgraph) {
        super(flowgraph);
    }

    public static void apply(Flowgraph flowgraph) throws CompilationException {
        new CopyElimination(flowgraph).run();
    }

    protected void visitFlowgraph() throws CompilationException {
        do {
            changed = false;
            traverseNodes(flowgraph);
        } while (changed);
    }

    protected void visitOp(Op op) {
        if (op instanceof Copy) {
            Variable dest = op.getResult(0);
            Value source = op.getSource(0);
            if (dest != source) {
                if (source instanceof SSAVariable)
                    dest.pushSSAReplacement((SSAVariable)source);
                else
                    dest.replaceUses(source);
                op.delete();
                changed = true;
            }
        }
        else if (op instanceof Phi) {
            SSAVariable value = ((Phi)op).identityCycleValue();
            if (value != null) {
                op.getResult(0).replaceUses(value);
                op.delete();
                changed = true;
            }
        }
    }
}
