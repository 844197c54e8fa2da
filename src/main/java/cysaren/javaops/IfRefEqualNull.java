package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.util.Vector;

/**
 * Branches to the then node if the reference is null.  On the else branch the
 * value is known not to be null, which removes later null checks of it.
 */
public class IfRefEqualNull extends IfZero implements NullCheckOp, CheckEliminator {
    public IfRefEqualNull(Value value, Node thenNode, Node elseNode) {
        super(REF_EQUAL, value, thenNode, elseNode);
    }

    public void valueIsNull(Value v) {
        if (!wasDeleted())
            selectThenBranch();
    }

    public void valueIsNotNull(Value v) {
        if (!wasDeleted())
            selectElseBranch();
    }

    /**
     * Null checks of the value that the else node dominates are told it is not null.
     */
    public void propagateCheckElimination() {
        Node elseNode = getElseNode();
        // The else node speaks for its region only when the test is its one way in; an earlier
        // elimination may already have removed the test.
        if (wasDeleted() || elseNode == null || elseNode.getPredCount() != 1)
            return;
        Vector checks = null;
        for (int i = value.getReaderCount() - 1; i >= 0; --i) {
            Reader reader = value.getReader(i);
            if (reader != this && reader instanceof NullCheckOp
                && elseNode.dominates(reader.getNode())) {
                if (checks == null)
                    checks = new Vector();
                checks.add(reader);
            }
        }
        if (checks != null) {
            Value v = value;
            for (int i = 0, n = checks.size(); i < n; ++i)
                ((NullCheckOp) checks.get(i)).valueIsNotNull(v);
        }
    }
}
