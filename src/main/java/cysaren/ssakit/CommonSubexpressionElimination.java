package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * Uses the congruence classes of a value partition: a value whose definition is dominated by the
 * definition of a congruent value is replaced by that value, and its definition is deleted.
 */
public class CommonSubexpressionElimination extends Phase
    implements ValuePartition.CongruentSetVisitor
{
    private ValuePartition partition;
    private int eliminated = 0;

    private CommonSubexpressionElimination(Flowgraph flowgraph, ValuePartition partition) {
        super(flowgraph);
        this.partition = partition;
    }

    public static void apply(Flowgraph flowgraph, ValuePartition partition)
        throws CompilationException
    {
        new CommonSubexpressionElimination(flowgraph, partition).run();
    }

    /**
     * Afterwards the value hashes are cleared, so that the flowgraph can be numbered again.
     */
    protected void visitFlowgraph() {
        partition.traverseCongruentValues(this);
        recordCount(eliminated, "eliminated subexpression");
        for (int i = 0, n = flowgraph.getNodeCount(); i < n; i++) {
            Node node = flowgraph.getNode(i);
            if (node == null)
                continue;
            for (Op op = node.getFirstOp(); op != null; op = op.getNext())
                for (int j = 0, m = op.getResultCount(); j < m; j++)
                    if (op.getResult(j) instanceof SSAVariable)
                        ((SSAVariable)op.getResult(j)).resetHash();
        }
        Writer entry = (Writer)flowgraph.getEntryNode();
        for (int j = 0, m = entry.getResultCount(); j < m; j++)
            if (entry.getResult(j) instanceof SSAVariable)
                ((SSAVariable)entry.getResult(j)).resetHash();
    }

    /**
     * The values come in dominator pre-order, so an earlier value is the only candidate to
     * dominate a later one.
     */
    public void visitCongruentValues(SSAVariable[] values) {
        for (int i = 1; i < values.length; i++) {
            SSAVariable value = values[i];
            Op writer = (Op)value.getWriter();
            if (writer == null || writer.wasDeleted())
                continue;
            for (int j = 0; j < i; j++) {
                SSAVariable earlier = values[j];
                Op definition = (Op)earlier.getWriter();
                if (definition == null || definition.wasDeleted()
                    || !definition.dominates(writer))
                    continue;
                value.replaceUses(earlier);
                if (unused(writer))
                    writer.delete();
                eliminated++;
                break;
            }
        }
    }

    private static boolean unused(Op op) {
        for (int i = 0, n = op.getResultCount(); i < n; i++)
            if (op.getResult(i).getReaderCount() > 0)
                return false;
        return true;
    }
}
