package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Branches to the then node if the int value is zero.
 */
public class IfIntEqualZero extends IfZero {
    public IfIntEqualZero(Value value, Node thenNode, Node elseNode) {
        super(INT_EQUAL, value, thenNode, elseNode);
    }
}
