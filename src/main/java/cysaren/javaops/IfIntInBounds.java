package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Branches to the then node if 0 <= index < length.
 */
public class IfIntInBounds extends IfCompare {
    public IfIntInBounds(Value index, Value length, Node thenNode, Node elseNode) {
        super(INT_IN_BOUNDS, index, length, thenNode, elseNode);
    }
}
