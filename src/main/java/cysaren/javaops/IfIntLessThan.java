package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Branches to the then node if a < b.
 */
public class IfIntLessThan extends IfCompare {
    public IfIntLessThan(Value a, Value b, Node thenNode, Node elseNode) {
        super(INT_LESS_THAN, a, b, thenNode, elseNode);
    }
}
