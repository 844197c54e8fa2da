package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Branches to the then node if the int value is negative.
 */
public class IfIntLessThanZero extends IfZero {
    public IfIntLessThanZero(Value value, Node thenNode, Node elseNode) {
        super(INT_LESS_THAN, value, thenNode, elseNode);
    }
}
